/*
 * Bridges the ROM inbox to a paired device over the Wearable Data Layer. After start registers a
 * message listener and a channel callback, a HELLO message records the sender as the peer and gets
 * the state JSON back. Each channel whose path starts with FILE is read on its own thread and
 * handed to inbox.accept, with the upload's details parsed from the path's query. A RESULT message
 * then tells the peer to retry, stop or send the next file. The peer field is shared by the
 * listener and the receive threads.
 */
package com.lanvevia;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Data Layer transport for the ROM inbox: files arrive on channels,
 * state and results go out to the peer as messages.
 */
final class RomLink {

    private static final String TAG = "RomLink";

    static final String HELLO = "/rominbox/hello";   // peer asks for the state
    static final String STATE = "/rominbox/state";   // state payload (url null = none)
    static final String FILE  = "/rominbox/file";    // queries: size,pos,name,batch,last,offset,total
    static final String RESULT = "/rominbox/result"; // ok / retry with have

    private final Context context;
    private final RomInbox inbox;
    private MessageClient.OnMessageReceivedListener msgListener;
    private ChannelClient.ChannelCallback channelCallback;
    /**
     * Written by the message listener and by every receive thread, and read by announce and
     * result, so the last sender heard from gets the replies.
     */
    private volatile String peer;
    /**
     * Stays false if start throws partway, so stop then skips unregistering anything.
     */
    private boolean started;

    RomLink(Activity activity, RomInbox inbox) {
        this.context = activity.getApplicationContext();
        this.inbox = inbox;
    }

    void start() {
        try {
            msgListener = this::onMessage;
            Wearable.getMessageClient(context).addListener(msgListener);
            channelCallback = new ChannelClient.ChannelCallback() {
                @Override
                public void onChannelOpened(ChannelClient.Channel ch) {
                    if (ch.getPath().startsWith(FILE)) {
                        // A thread per channel keeps the callback free, since receive blocks for
                        // up to 20 seconds for the stream and then for the whole copy.
                        new Thread(() -> receive(ch), "RomLink-Receive").start();
                    }
                }
            };
            Wearable.getChannelClient(context).registerChannelCallback(channelCallback);
            started = true;
        } catch (Throwable t) {
            // No Play services: keep running without the Data Layer.
            Log.w(TAG, "Data Layer unavailable", t);
        }
    }

    void stop() {
        if (!started) return;
        started = false;
        try { Wearable.getMessageClient(context).removeListener(msgListener); }
        catch (Throwable ignored) {}
        try { Wearable.getChannelClient(context).unregisterChannelCallback(channelCallback); }
        catch (Throwable ignored) {}
    }

    private void onMessage(MessageEvent e) {
        if (HELLO.equals(e.getPath())) {
            peer = e.getSourceNodeId();
            send(peer, STATE, stateJson());
        }
    }

    /** Re-sends the state to the last known peer, if any. */
    void announce() {
        String n = peer;
        if (n != null) send(n, STATE, stateJson());
    }

    void result(boolean ok, String msg) {
        String n = peer;
        if (n != null) send(n, RESULT, "{\"ok\":" + ok + ",\"msg\":\"" + RomInbox.jesc(msg) + "\"}");
    }

    private String stateJson() {
        String u = inbox.url();
        return "{\"game\":\"" + RomInbox.jesc(RomInboxConfig.GAME) + "\",\"url\":"
                + (u == null ? "null" : "\"" + u + "\"") + ",\"busy\":" + inbox.isBusy()
                + ",\"multi\":" + RomInboxConfig.MULTI
                + ",\"accept\":\"" + RomInbox.jesc(RomInboxConfig.ACCEPT) + "\""
                + ",\"hint\":\"" + RomInbox.jesc(RomInboxConfig.hint(inbox.lang)) + "\"}";
    }

    private void send(String node, String path, String json) {
        try {
            Wearable.getMessageClient(context)
                    .sendMessage(node, path, json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Log.w(TAG, "sendMessage " + path, t);
        }
    }

    private void receive(ChannelClient.Channel ch) {
        ChannelClient cc = Wearable.getChannelClient(context);
        // Setting peer here lets replies reach a sender that never sent HELLO.
        peer = ch.getNodeId();
        String q = ch.getPath();
        try (InputStream in = Tasks.await(cc.getInputStream(ch), 20, TimeUnit.SECONDS)) {
            long size = parse(RomInbox.queryParam(q, "size"));
            long pos = parse(RomInbox.queryParam(q, "pos"));
            // size - pos is the byte count still expected: size 1000 with pos 400 means 600 bytes.
            // Any missing number is read as 0, and last counts only when it is exactly "1".
            RomInbox.Result r = inbox.accept(in, size - pos, size, pos,
                    RomInbox.queryParam(q, "name"), "bt-" + RomInbox.queryParam(q, "batch"),
                    "1".equals(RomInbox.queryParam(q, "last")),
                    parse(RomInbox.queryParam(q, "offset")), parse(RomInbox.queryParam(q, "total")), true);
            // A retry carries r.have, so the peer can resume from the position the inbox already
            // holds instead of starting over.
            if (!r.ok && r.retry) {
                // Out of sync: tell the peer from where we are ready
                send(peer, RESULT, "{\"ok\":false,\"retry\":true,\"have\":" + r.have
                        + ",\"msg\":\"" + RomInbox.jesc(r.msg) + "\"}");
            } else if (!r.ok) {
                // Refusal with its message
                result(false, r.msg);
            } else if (!r.pending) {
                // File accepted: ask for the next one
                send(peer, RESULT, "{\"ok\":true,\"next\":true,\"msg\":\"\"}");
            }
            // r.pending && ok: no reply, the batch continues
        } catch (Throwable t) {
            // Any failure lands here, including the 20-second wait for the stream. The peer then
            // gets the "cut" message in the inbox language.
            Log.w(TAG, "channel receive", t);
            result(false, Page.t(inbox.lang, "cut"));
        } finally {
            // Closing in finally releases the channel on every path, whether the file was
            // accepted, refused or failed.
            try { cc.close(ch); } catch (Throwable ignored) {}
        }
    }

    /**
     * Null or non-numeric text gives 0, so a missing pos means the upload starts at byte 0.
     */
    static long parse(String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }
}
