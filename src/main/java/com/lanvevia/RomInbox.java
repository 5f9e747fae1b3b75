/*
 * Receives a disc image from a phone in batches of files and hands a finished batch to
 * RomInboxConfig.install on a background thread. Files come either as HTTP POSTs to a small server
 * on port 8080 or one of the next nine, or through RomLink with bt set. Each file is appended into
 * the work folder, and the sender can resume from the stored length. The batch, lastData and
 * installing fields are read and written under this object's lock, and the volatile display fields
 * are read by the screen and by /status. start must run before url or accept are useful, and stop
 * closes the server, the link and any hotspot reservation.
 */
package com.lanvevia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Takes the player's disc image from a phone: the send page (Page.html) and its protocol over
 * HTTP on the watch's Wi-Fi or its own local-only hotspot, and the Data Layer through RomLink.
 * One batch at a time; its files wait in a work folder until the last one, then
 * RomInboxConfig.install runs in the background.
 */
final class RomInbox {

    private static final String TAG = "RomInbox";

    /** First port tried; the next nine follow when it is taken. */
    static final int PORT = 8080;
    /**
     * Request code for the hotspot permission request; onRequestPermissionsResult ignores answers
     * carrying any other code.
     */
    static final int REQ_HOTSPOT = 7301;
    /** A batch that sent nothing for this long no longer holds the inbox. */
    private static final long STALE_MS = 180_000;

    /** What the transfer screen hears. */
    interface Listener {
        /** Something shown changed (any thread). */
        void changed();

        /** The game was installed ("wifi" or "bt"); called on the main thread. */
        void installed(String kind);
    }

    interface Progress {
        void update(int pct);
    }

    /** A refusal, with the message key that Page.t translates. */
    static final class Refused extends Exception {
        /**
         * Also the refusal's exception message; install turns it into the shown text with Page.t.
         */
        final String key;

        Refused(String key) {
            super(key);
            this.key = key;
        }
    }

    /**
     * One file's answer to the sender: ok means the file was taken, retry means resend from have,
     * and pending means the install is running.
     */
    static final class Result {
        final boolean ok;
        final boolean retry;
        final boolean pending;
        final long have;
        final String msg;

        Result(boolean ok, boolean retry, boolean pending, long have, String msg) {
            this.ok = ok;
            this.retry = retry;
            this.pending = pending;
            this.have = have;
            this.msg = msg;
        }

        /**
         * Adds have only when retry is set, and pending only when it is true; for example
         * Result(false, true, false, 1024, "x") gives
         * {"ok":false,"msg":"x","retry":true,"have":1024}.
         */
        String json() {
            return "{\"ok\":" + ok + ",\"msg\":\"" + jesc(msg) + "\""
                    + (retry ? ",\"retry\":true,\"have\":" + have : "")
                    + (pending ? ",\"pending\":true" : "") + "}";
        }
    }

    /**
     * Fixed at construction from the default locale; every Page.t message here and on the screen
     * uses it.
     */
    final String lang = Locale.getDefault().getLanguage();

    private final Activity activity;
    private final File roms;
    /**
     * Holds the partial files of the batch being received, under the roms folder as ".inbox"; it
     * is wiped whenever the batch changes or ends.
     */
    private final File work;
    private final Listener listener;
    /**
     * Runs the hotspot callbacks and the installed notice on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private RomLink link;
    /**
     * Volatile because the server, install and UI threads read it; it is null when no port could
     * be bound and after stop.
     */
    private volatile ServerSocket server;

    // What the screen and /status show.
    volatile boolean noPort;
    volatile String state = "idle"; // idle, receiving, installing, done, error
    volatile int pct;
    volatile String msg = "";
    volatile boolean viaBt;

    // The watch's own network: null, "starting", "on" or "fail".
    volatile String hotspot;
    volatile String hotspotSsid;
    volatile String hotspotPass;
    /**
     * Non-null only while the local-only hotspot runs; address uses it to decide whether to look
     * for the hotspot's own address.
     */
    private WifiManager.LocalOnlyHotspotReservation reservation;

    // The batch being received.
    private String batch;
    /**
     * Time of the last received bytes; isBusy compares it with STALE_MS, so a stalled batch stops
     * holding the inbox after three minutes.
     */
    private long lastData;
    private boolean installing;
    /**
     * The last url plus busy string sent through the link, so the phone app is only told when
     * something changed.
     */
    private String announced;

    RomInbox(Activity activity, File roms, Listener listener) {
        this.activity = activity;
        this.roms = roms;
        this.work = new File(roms, ".inbox");
        this.listener = listener;
    }

    void start() {
        roms.mkdirs();
        // Leftover partial files from an earlier run are dropped, because no batch is held yet.
        deleteTree(work);
        // Tries 8080 through 8089 and stops at the first port that binds; if all ten fail, server
        // stays null and noPort is shown.
        for (int p = PORT; p < PORT + 10 && server == null; p++) {
            try {
                server = new ServerSocket(p);
            } catch (IOException ignored) {
            }
        }
        // A local copy, because stop can set the field to null from another thread.
        ServerSocket s = server;
        noPort = s == null;
        if (s != null) new Thread(() -> serve(s), "RomInbox-Server").start();
        link = new RomLink(activity, this);
        link.start();
        // The first update also announces the starting url and busy state over the link.
        update();
    }

    void stop() {
        ServerSocket s = server;
        // Cleared before closing so url returns null at once; closing makes accept throw, which
        // ends the serve loop.
        server = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
        if (link != null) link.stop();
        if (reservation != null) reservation.close();
        reservation = null;
    }

    /** http://address:port/ on Wi-Fi or the watch's hotspot; null without either. */
    String url() {
        ServerSocket s = server;
        String host = s == null ? null : address();
        return host == null ? null : "http://" + host + ":" + s.getLocalPort() + "/";
    }

    /**
     * True while installing, or while a batch received data within the last 180 s; a staler batch
     * can be replaced by a new one.
     */
    synchronized boolean isBusy() {
        return installing || (batch != null && System.currentTimeMillis() - lastData < STALE_MS);
    }

    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private String address() {
        WifiManager wm = wifi();
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
        if (reservation == null) return null;
        // The hotspot's own address: the first IPv4 address off the loopback.
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "interfaces", e);
        }
        return null;
    }

    /** Repaints the screen and tells the phone app when the url or busy changed. */
    private void update() {
        listener.changed();
        String now = url() + isBusy();
        if (!now.equals(announced)) {
            announced = now;
            if (link != null) link.announce();
        }
    }

    // ---- receiving ----

    /**
     * One file (or its rest from pos) of a batch. length is what this stream carries, size the
     * whole file, offset the bytes of the batch's earlier files and total the whole batch.
     */
    Result accept(InputStream in, long length, long size, long pos, String name, String batch,
                  boolean last, long offset, long total, boolean bt) {
        // Only the last path segment of the name is kept, with characters that are not allowed in
        // a file name replaced, so it cannot leave the work folder.
        String clean = safe(name);
        File f;
        synchronized (this) {
            if (installing) {
                // During the install the same batch gets ok with pending, so its sender just
                // waits; any other batch is refused as busy without dropping the one being
                // installed.
                return batch.equals(this.batch) ? new Result(true, false, true, size, msg) : refuse("busy", null);
            }
            if (!RomInboxConfig.wants(clean, size)) {
                return refuse(RomInboxConfig.refuseKey(clean, size), batch);
            }
            // A different batch is refused while the held one is still busy; once it is stale, the
            // new batch replaces it below.
            if (!batch.equals(this.batch) && isBusy()) return refuse("busy", null);
            // The bytes still to come for the whole batch plus the config's extra room: with total
            // 700 MB, offset 200 MB and pos 50 MB, 450 MB plus extra are needed. The max keeps
            // this from going negative.
            long need = Math.max(0, total - offset - pos) + RomInboxConfig.extraSpace(clean, size);
            roms.mkdirs();
            if (roms.getUsableSpace() < need) return refuse("noSpace", batch);
            // Switching to a new batch discards the old batch's files.
            if (!batch.equals(this.batch)) {
                deleteTree(work);
                this.batch = batch;
            }
            work.mkdirs();
            f = new File(work, clean);
            long have = f.length();
            // Resume rule: the sender must start exactly at the stored length. With 4096 bytes
            // stored and pos 0, the answer is retry with have 4096, and nothing is written.
            if (pos != have) return new Result(false, true, false, have, Page.t(lang, "resume"));
            // Set under the lock before any bytes arrive, so isBusy already counts this batch as
            // active.
            lastData = System.currentTimeMillis();
            state = "receiving";
            viaBt = bt;
        }
        // Notifies after the lock is released.
        update();
        long got = 0;
        // Opened in append mode so a resumed file continues where it stopped.
        try (OutputStream out = new FileOutputStream(f, true)) {
            byte[] buf = new byte[64 * 1024];
            while (got < length) {
                // Never reads past length, so bytes after this file's share of the stream are left
                // unread.
                int n = in.read(buf, 0, (int) Math.min(buf.length, length - got));
                if (n < 0) break;
                out.write(buf, 0, n);
                got += n;
                lastData = System.currentTimeMillis();
                // Progress over the whole batch: offset 100, pos 0, got 50 and total 400 give
                // 150*100/400 = 37. The screen is only repainted when the whole percent changes.
                int p = total > 0 ? (int) Math.min(100, (offset + pos + got) * 100 / total) : 0;
                if (p != pct) {
                    pct = p;
                    listener.changed();
                }
            }
        } catch (IOException e) {
            // The stream broke: what arrived stays, and the sender resumes from it.
            Log.w(TAG, "receive " + clean, e);
        }
        // Judged by the stored length, not by the bytes counted in this call, so earlier resumed
        // parts count too.
        long have = f.length();
        if (have < size) return new Result(false, true, false, have, Page.t(lang, "resume"));
        // A file longer than its stated size cannot be trusted, so the whole batch is dropped.
        if (have > size) return refuse("cut", batch);
        // A complete file that is not the last one: the sender moves on to the next file.
        if (!last) return new Result(true, false, false, have, "");
        String text = Page.t(lang, "installing");
        synchronized (this) {
            // Set under the lock so concurrent accepts take the pending branch from now on.
            installing = true;
            state = "installing";
            pct = 0;
            msg = text;
        }
        update();
        new Thread(() -> install(bt), "RomInbox-Install").start();
        // pending tells the sender that the install has started; the result comes later through
        // /status or the link.
        return new Result(true, false, true, have, text);
    }

    /**
     * Installs the work folder's files, sorted by path, and reports how it went. A Refused gives
     * its own message, and any other exception gives "cut". The batch and its files are always
     * cleared afterwards, and listener.installed is posted only on success.
     */
    private void install(boolean bt) {
        boolean ok = false;
        String text;
        try {
            File[] files = work.listFiles();
            // listFiles returns null when the work folder does not exist or is not a directory.
            if (files == null) throw new Refused("cut");
            Arrays.sort(files);
            RomInboxConfig.install(Arrays.asList(files), roms, p -> {
                pct = p;
                listener.changed();
            });
            ok = true;
            text = Page.t(lang, "okGame");
        } catch (Refused r) {
            text = Page.t(lang, r.key);
        } catch (Exception e) {
            Log.w(TAG, "install", e);
            text = Page.t(lang, "cut");
        }
        // Clearing batch and installing together under the lock frees the inbox for the next batch
        // in one step.
        synchronized (this) {
            msg = text;
            state = ok ? "done" : "error";
            installing = false;
            batch = null;
            deleteTree(work);
        }
        // A Bluetooth sender gets the outcome pushed over the link; an HTTP sender polls /status
        // instead.
        if (bt && link != null) link.result(ok, text);
        update();
        if (ok) main.post(() -> listener.installed(bt ? "bt" : "wifi"));
    }

    /** A refusal; the named batch, when it is the one held, is dropped with its files. */
    private synchronized Result refuse(String key, String drop) {
        String text = Page.t(lang, key);
        if (drop != null && drop.equals(batch)) {
            batch = null;
            deleteTree(work);
        }
        if (!"busy".equals(key)) {
            state = "error";
            msg = text;
        }
        update();
        return new Result(false, false, false, 0, text);
    }

    /**
     * The stored length of a file in the held batch, or 0 for any other batch; senders use it to
     * find where to resume.
     */
    private synchronized long have(String batch, String name) {
        return batch != null && batch.equals(this.batch) ? new File(work, safe(name)).length() : 0;
    }

    /**
     * Deletes children first, because File.delete does not remove a folder that still has files. A
     * missing path does nothing.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // ---- HTTP ----

    private void serve(ServerSocket s) {
        // One thread per connection; any IOException from accept, including the one thrown after
        // stop closes the socket, ends the loop.
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                new Thread(() -> handle(c), "RomInbox-Http").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * A minimal HTTP/1.1 server: one request per connection, headers read up to the blank line
     * with only Content-Length used, and every answer sent with Connection: close.
     */
    private void handle(Socket socket) {
        try (Socket c = socket) {
            // A sender that stalls for 30 s ends its read with an IOException; inside accept that
            // keeps what arrived and answers retry.
            c.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = readLine(in).split(" ");
            // An empty or malformed request line closes the connection without any answer.
            if (request.length < 2) return;
            long length = 0;
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                // "content-length:" is 15 characters, so the value starts right after it.
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = RomLink.parse(h.substring(15).trim());
            }
            String target = request[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String type = "application/json; charset=utf-8";
            String body;
            int code = 200;
            if (path.equals("/") && request[0].equals("GET")) {
                type = "text/html; charset=utf-8";
                body = Page.html(lang);
            } else if (path.equals("/upload") && request[0].equals("POST")) {
                // An array so the anonymous stream below can update the count.
                long[] read = {0};
                // Counts only what passes through read(byte[], int, int), which accept's loop
                // uses, so the skip below knows how much of the body is still unread.
                InputStream counted = new FilterInputStream(in) {
                    @Override public int read(byte[] b, int off, int n) throws IOException {
                        int r = super.read(b, off, n);
                        if (r > 0) read[0] += r;
                        return r;
                    }
                };
                // A missing batch parameter becomes the string "null", and a missing name becomes
                // an empty stored name.
                body = accept(counted, length, RomLink.parse(queryParam(target, "size")),
                        RomLink.parse(queryParam(target, "pos")), queryParam(target, "name"),
                        String.valueOf(queryParam(target, "batch")), "1".equals(queryParam(target, "last")),
                        RomLink.parse(queryParam(target, "offset")), RomLink.parse(queryParam(target, "total")),
                        false).json();
                // The sender reads the answer only after its whole body went out.
                for (long left = length - read[0], k; left > 0 && (k = in.skip(left)) > 0; ) left -= k;
            } else if (path.equals("/have")) {
                // Lets a sender ask how much of a file is already stored before sending it.
                body = "{\"have\":" + have(queryParam(target, "batch"), queryParam(target, "name")) + "}";
            } else if (path.equals("/status")) {
                // Polled by the page for the progress and outcome of an install.
                body = "{\"state\":\"" + state + "\",\"pct\":" + pct + ",\"msg\":\"" + jesc(msg) + "\"}";
            } else {
                code = 404;
                body = "{}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = c.getOutputStream();
            // The status line is only ever 200 OK or 404 Not Found.
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + bytes.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "http", e);
        }
    }

    /**
     * Reads up to '\n' and drops every '\r'. At end of stream it returns what it has, often "", so
     * the header loop also ends when the connection closes.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }

    // ---- the watch's own network ----

    /** Starts the local-only hotspot, asking first for the permission it needs. */
    void startHotspot() {
        // Does nothing while the hotspot is running or a start is already pending.
        if (reservation != null || "starting".equals(hotspot)) return;
        hotspot = "starting";
        update();
        // API 33 and later need NEARBY_WIFI_DEVICES for a local-only hotspot; earlier versions
        // need fine location.
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        if (activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            openHotspot();
        } else {
            // The answer arrives through onRequestPermissionsResult, which the activity has to
            // forward here.
            activity.requestPermissions(new String[] {perm}, REQ_HOTSPOT);
        }
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQ_HOTSPOT) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openHotspot();
        } else {
            hotspot = "fail";
            update();
        }
    }

    private void openHotspot() {
        try {
            // The callbacks run on the main handler, so the reservation and hotspot fields change
            // on the main thread.
            wifi().startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    reservation = r;
                    SoftApConfiguration c = r.getSoftApConfiguration();
                    hotspotSsid = c.getSsid();
                    // The screen shows these two values so the phone can join the watch's network.
                    hotspotPass = c.getPassphrase();
                    hotspot = "on";
                    update();
                }

                // The system ended the hotspot: url falls back to Wi-Fi, or to null.
                @Override public void onStopped() {
                    reservation = null;
                    hotspot = null;
                    update();
                }

                @Override public void onFailed(int reason) {
                    hotspot = "fail";
                    update();
                }
            }, main);
        } catch (RuntimeException e) {
            Log.w(TAG, "hotspot", e);
            hotspot = "fail";
            update();
        }
    }

    // ---- helpers shared with RomLink and Ps1Disc ----

    /** The decoded value of key in a query (anything before '?' is skipped), or null. */
    static String queryParam(String query, String key) {
        // Without '?' the whole string is parsed, because indexOf returns -1 and +1 gives 0. For
        // "/upload?name=a%20b&last" the key name gives "a b", the key last gives "", and an absent
        // key gives null; the first match wins.
        if (query == null) return null;
        for (String kv : query.substring(query.indexOf('?') + 1).split("&")) {
            int e = kv.indexOf('=');
            if (!(e < 0 ? kv : kv.substring(0, e)).equals(key)) continue;
            try {
                return e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8");
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /** Escapes a string for a JSON string literal. */
    static String jesc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /** The name a sent file is stored under: no folders, nothing a file name can't hold. */
    static String safe(String name) {
        // "C:\games\disc.bin" becomes "disc.bin", "a:b" becomes "a_b", and "." or ".." become "_";
        // null becomes "".
        if (name == null) return "";
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).replaceAll("[\\x00-\\x1f:*?\"<>|]", "_");
        return n.equals(".") || n.equals("..") ? "_" : n;
    }
}
