/*
 * Drives the activity's inbox end to end. Each test launches the activity on loopback Wi-Fi,
 * reaches the private inbox through StartTest.inbox, and sends files either as HTTP POSTs or as
 * channels from a simulated phone peer. Files travel in batches named by an id, and each file
 * carries its offset and the batch total. Replying to a batch's last file starts an install on
 * another thread and reports pending, so the tests poll /status before checking ctr-u.bin in the
 * external files folder.
 */
package com.lanvevia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 6, 7 and 9: the activity's own inbox over HTTP and the Data Layer, and .chd uploads. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * This boot name is accepted as the right game; a raw image that boots SLUS_003.64 is refused
     * as wrongGame.
     */
    private static final String GAME = "SCUS_944.26";
    private ActivityController<WearCTRActivity> controller;
    private RomInbox inbox;
    private String url;
    private File assets;

    @Before
    public void launch() throws Exception {
        Discs.wifiOnLoopback();
        controller = Discs.launch();
        inbox = StartTest.inbox(controller.get());
        url = inbox.url();
        // This is the external files folder, not the internal one that Discs.installDisc fills,
        // and it is where uploads land.
        assets = new File(controller.get().getExternalFilesDir(null), "assets");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * size is the whole file's length, and pos is where this request's body starts inside that
     * file (non-zero only on a resume). offset is the file's position within the batch and total
     * is the batch's summed size. The name is URL-encoded because names such as "Game (USA).bin"
     * contain spaces and parentheses.
     */
    private String query(String batch, String name, long size, long pos, boolean last, long offset, long total) {
        return "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&batch=" + batch + "&last=" + (last ? 1 : 0)
                + "&offset=" + offset + "&total=" + total + "&size=" + size + "&pos=" + pos;
    }

    private String upload(String batch, String name, byte[] data, boolean last, long offset, long total) throws Exception {
        return Discs.http("POST", url + "upload?" + query(batch, name, data.length, 0, last, offset, total), data);
    }

    /** The verdict in /status, once the install thread has also left the lock under which it clears its work folder. */
    private String settled() throws Exception {
        String s = Discs.settled(url);
        // Taking the inbox's monitor blocks until the install thread has released it; the status
        // read beforehand is returned unchanged.
        synchronized (inbox) {
            return s;
        }
    }

    /** A one-file batch through to the install verdict in /status. */
    private String single(String name, byte[] data) throws Exception {
        String r = upload(name, name, data, true, 0, data.length);
        // A refusal comes back in the upload reply itself, without pending, and is returned as it
        // is; only an accepted batch needs the poll.
        return r.contains("\"pending\":true") ? settled() : r;
    }

    private String t(String key) {
        return Page.t(inbox.lang, key);
    }

    private File installed() {
        return new File(assets, "ctr-u.bin");
    }

    @Test
    public void cueAndBinBatchInstallsTheGame() throws Exception {
        byte[] bin = Discs.raw(GAME), cue = Discs.cue("Game (USA).bin");
        int total = bin.length + cue.length;
        // The first of two files is acknowledged at once and marks the inbox busy. The cue, sent
        // at offset bin.length so that offset plus its size equals total, closes the batch and
        // returns the pending reply.
        assertTrue(upload("b1", "Game (USA).bin", bin, false, 0, total).contains("\"ok\":true"));
        assertTrue(inbox.isBusy());
        assertEquals("{\"ok\":true,\"msg\":\"" + t("installing") + "\",\"pending\":true}",
                upload("b1", "Game (USA).cue", cue, true, bin.length, total));
        assertTrue(settled().contains("\"state\":\"done\",\"pct\":0,\"msg\":\"" + t("okGame")));
        assertArrayEquals(bin, Files.readAllBytes(installed().toPath()));
        // The installed image must equal the uploaded bin byte for byte, and the .inbox work
        // folder must be gone.
        assertFalse(new File(assets, ".inbox").exists());
        for (int i = 0; i < 100 && inbox.url() != null; i++) { // the install thread posts once status says done
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle(); // the activity hears it, stops the inbox and restarts later
        }
        assertNull(inbox.url());
    }

    @Test
    public void refusalsLeaveNothingBehind() throws Exception {
        assertTrue(single("game.pbp", new byte[50000]).contains(t("notRom")));
        assertTrue(single("junk.bin", new byte[50000]).contains(t("notRom")));
        // A plain 2048-byte-sector image: type 1 and CD001 at the start of sector 16, with no raw
        // sync or header, which gives isoNotRaw rather than notRom.
        byte[] iso = new byte[19 * 2048];
        iso[16 * 2048] = 1;
        System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, iso, 16 * 2048 + 1, 5);
        assertTrue(single("game.iso", iso).contains(t("isoNotRaw")));
        assertTrue(single("game.cue", Discs.cue("game.bin")).contains(t("cueAlone")));
        assertTrue(single("other.bin", Discs.raw("SLUS_003.64")).contains(t("wrongGame")));
        // A total far beyond any free space is refused as noSpace on the first request.
        assertTrue(upload("big", "a.bin", new byte[10], true, 0, Long.MAX_VALUE / 2).contains(t("noSpace")));
        // While batch b1 is still open, a second batch gets busy. b1 is then closed and still
        // reaches a verdict, and afterwards neither the install nor any leftover file remains in
        // assets.
        assertTrue(upload("b1", "a.bin", new byte[10], false, 0, 100).contains("\"ok\":true"));
        assertTrue(upload("b2", "b.bin", new byte[10], true, 0, 10).contains(t("busy")));
        assertTrue(upload("b1", "a.cue", new byte[10], true, 10, 100).contains("\"pending\":true"));
        assertTrue(settled().contains(t("notRom")));
        assertFalse(installed().exists());
        assertEquals(0, assets.list().length);
    }

    @Test
    public void aCutUploadResumesFromHave() throws Exception {
        byte[] bin = Discs.raw(GAME);
        int half = bin.length / 2;
        // A raw socket lets the upload be cut: the header declares the full Content-Length, only
        // half of the body is written, and shutdownOutput gives the server end-of-stream early.
        // With 20 sectors, half is 10 sectors, and the reply must offer a retry from exactly that
        // count.
        try (Socket s = new Socket("127.0.0.1", new java.net.URL(url).getPort())) {
            OutputStream out = s.getOutputStream();
            out.write(("POST /upload?" + query("c1", "g.bin", bin.length, 0, true, 0, bin.length)
                    + " HTTP/1.1\r\nContent-Length: " + bin.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bin, 0, half);
            s.shutdownOutput();
            String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reply, reply.contains("\"retry\":true,\"have\":" + half));
        }
        // The have endpoint reports the same kept count for the batch and name.
        assertEquals("{\"have\":" + half + "}", Discs.http("GET", url + "have?batch=c1&name=g.bin", null));
        // The resume keeps size as the full length, sets pos to half and sends only the remaining
        // bytes.
        String r = Discs.http("POST", url + "upload?" + query("c1", "g.bin", bin.length, half, true, 0, bin.length),
                Arrays.copyOfRange(bin, half, bin.length));
        assertTrue(r.contains("\"pending\":true"));
        assertTrue(settled().contains("\"done\""));
        assertArrayEquals(bin, Files.readAllBytes(installed().toPath()));
    }

    @Test
    public void chdIsConvertedAndADamagedOneRefused() throws Exception {
        File dir = Files.createTempDirectory("chd").toFile();
        byte[] bin = Discs.raw(GAME, 300); // chdman wants a track of at least 4 s
        Files.write(new File(dir, "g.bin").toPath(), bin);
        Files.write(new File(dir, "g.cue").toPath(), Discs.cue("g.bin"));
        File chd = new File(dir, "g.chd");
        // Needs chdman on the PATH. The output is drained before waitFor so the child cannot block
        // on a full pipe, and a non-zero exit fails the test.
        Process p = new ProcessBuilder("chdman", "createcd", "-i", "g.cue", "-o", "g.chd").directory(dir)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        byte[] data = Files.readAllBytes(chd.toPath());
        byte[] damaged = data.clone();
        // Keeps the first 16 bytes and overwrites the rest with 0x5A; that file must be refused
        // with chdFail, while the intact one installs the same bytes as the source bin.
        Arrays.fill(damaged, 16, damaged.length, (byte) 0x5A);
        assertTrue(single("bad.chd", damaged).contains(t("chdFail")));
        assertTrue(single("Game.chd", data).contains("\"state\":\"done\",\"pct\":100"));
        assertArrayEquals(bin, Files.readAllBytes(installed().toPath()));
    }

    private static String result(Wearable.Peer phone) throws Exception {
        // Waits up to 10 s per message, skips any path other than RESULT, and returns null once a
        // wait yields nothing.
        for (MessageEvent e = phone.receive(10_000); e != null; e = phone.receive(10_000)) {
            if (e.getPath().equals(RomLink.RESULT)) return new String(e.getData(), StandardCharsets.UTF_8);
        }
        return null;
    }

    private void channel(Wearable.Peer phone, String batch, String name, byte[] data, long pos, boolean last,
                         long offset, long total) {
        // The stream starts at pos, capped at the data length, so only the bytes from pos onward
        // are sent. This mirrors the HTTP resume, and the channel path carries the same query
        // string.
        InputStream in = new ByteArrayInputStream(data, (int) Math.min(pos, data.length), data.length);
        phone.openChannel(RomLink.FILE + "?" + query(batch, name, data.length, pos, last, offset, total), in);
    }

    @Test
    public void thePhoneAppSendsOverTheDataLayer() throws Exception {
        Wearable.Peer phone = new Wearable.Peer("phone");
        phone.send(RomLink.HELLO, new byte[0]);
        String state = new String(phone.receive(1000).getData(), StandardCharsets.UTF_8);
        // HELLO is answered with a state message that gives the same URL as the HTTP inbox and
        // reports the inbox as not busy.
        assertTrue(state, state.startsWith("{\"game\":\"Crash Team Racing\",\"url\":\"" + url + "\",\"busy\":false,\"multi\":true"));
        byte[] bin = Discs.raw(GAME), cue = Discs.cue("g.bin");
        int total = bin.length + cue.length;
        channel(phone, "1", "g.bin", bin, 0, false, 0, total);
        // A non-last file is answered with next and an empty message. The last file's answer
        // already carries okGame instead of pending, and by then the bin is installed.
        assertEquals("{\"ok\":true,\"next\":true,\"msg\":\"\"}", result(phone));
        channel(phone, "1", "g.cue", cue, 0, true, bin.length, total);
        assertEquals("{\"ok\":true,\"msg\":\"" + t("okGame") + "\"}", result(phone));
        assertArrayEquals(bin, Files.readAllBytes(installed().toPath()));
    }

    @Test
    public void theDataLayerRefusesAndResynchronises() throws Exception {
        Wearable.Peer phone = new Wearable.Peer("phone");
        phone.send(RomLink.HELLO, new byte[0]);
        channel(phone, "2", "notes.txt", new byte[10], 0, true, 0, 10);
        assertEquals("{\"ok\":false,\"msg\":\"" + t("notRom") + "\"}", result(phone));
        // Batch 3 claims to start at byte 400 with nothing kept, so the answer asks for a retry
        // from 0.
        channel(phone, "3", "g.bin", new byte[1000], 400, false, 0, 1000);
        assertTrue(result(phone).startsWith("{\"ok\":false,\"retry\":true,\"have\":0,"));
    }
}
