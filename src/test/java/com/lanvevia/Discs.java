/*
 * Builds test fixtures in memory: minimal raw disc images and cue sheets, a loopback Wi-Fi address
 * for the activity's inbox, an empty disc file in the app's files folder, and HTTP calls with
 * status polling. InboxTest and StartTest call wifiOnLoopback before launch, so the inbox already
 * has an address when the activity starts.
 */
package com.lanvevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helpers: disc images made in code, the launched activity, and HTTP to its inbox. */
final class Discs {
    private Discs() {}

    /** A raw 2352-byte-sector image: volume descriptor at LBA 16, SYSTEM.CNF at LBA 19. */
    static byte[] raw(String boot) {
        // Twenty sectors is the fewest that hold the descriptor at 16, the root directory at 18
        // and SYSTEM.CNF at 19; a smaller count makes the writes below run past the array.
        return raw(boot, 20);
    }

    static byte[] raw(String boot, int sectors) {
        byte[] img = new byte[sectors * Ps1Disc.SECTOR];
        for (int s = 0; s < sectors; s++) {
            // Byte 0 stays zero, bytes 1 to 10 become 0xFF and byte 11 stays zero, which gives the
            // 12-byte sync field at the start of every raw CD sector.
            for (int i = 1; i <= 10; i++) img[s * Ps1Disc.SECTOR + i] = (byte) 0xFF;
        }
        // User data starts 24 bytes into a raw sector, after the sync, header and subheader; type
        // 1 followed by CD001 marks an ISO 9660 primary volume descriptor.
        int pvd = 16 * Ps1Disc.SECTOR + 24;
        img[pvd] = 1;
        System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, img, pvd + 1, 5);
        // The root directory record starts at offset 156: byte 158 is the low byte of its
        // little-endian extent, which puts the root at sector 18, and byte 167 is the second byte
        // of its size.
        img[pvd + 158] = 18;
        img[pvd + 167] = 0x08; // root length 2048
        int dir = 18 * Ps1Disc.SECTOR + 24;
        byte[] name = "SYSTEM.CNF;1".getBytes(StandardCharsets.US_ASCII);
        // 33 fixed bytes plus the 12-byte name plus one pad byte gives 46; byte 2 points the entry
        // at sector 19 and byte 32 holds the name length.
        img[dir] = (byte) (33 + name.length + 1);
        img[dir + 2] = 19;
        img[dir + 32] = (byte) name.length;
        System.arraycopy(name, 0, img, dir + 33, name.length);
        byte[] cnf = ("BOOT = cdrom:\\" + boot + ";1\r\nTCB = 4\r\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(cnf, 0, img, 19 * Ps1Disc.SECTOR + 24, cnf.length);
        return img;
    }

    static byte[] cue(String bin) {
        return ("FILE \"" + bin + "\" BINARY\r\n  TRACK 01 MODE2/2352\r\n    INDEX 01 00:00:00\r\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** Gives the watch a Wi-Fi address on this machine's loopback. */
    static void wifiOnLoopback() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Puts the disc image where the game looks for it first. */
    static File installDisc() throws Exception {
        File assets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets");
        assets.mkdirs();
        new File(assets, "ctr-u.bin").createNewFile();
        return assets;
    }

    static ActivityController<WearCTRActivity> launch() {
        return Robolectric.buildActivity(WearCTRActivity.class).setup();
    }

    static String http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // The fixed-length mode sends a Content-Length equal to the body size; with a null
            // body nothing is written. getInputStream throws on an error status, so a failed call
            // surfaces as an exception rather than as a returned string.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        return b.toString("UTF-8");
    }

    /** Polls /status until it leaves "installing" (or 20 s pass). */
    static String settled(String url) throws Exception {
        String s = "";
        // Polls up to 200 times, 100 ms apart. It also waits out "receiving", and if neither state
        // clears it returns the last reply so the caller's assertion shows it; url must end in a
        // slash because status is appended directly.
        for (int i = 0; i < 200; i++) {
            s = http("GET", url + "status", null);
            if (!s.contains("\"installing\"") && !s.contains("\"receiving\"")) return s;
            Thread.sleep(100);
        }
        return s;
    }
}
