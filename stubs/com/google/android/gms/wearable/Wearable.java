/*
 * Stand-in for the Wearable Data Layer of Google Play services, a host these machines lack. It
 * carries messages and channels between this app and peers in the same process: a Peer plays the
 * paired phone app. Only the members that RomLink calls, plus the peer side.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Wearable {
    /** This device's node id, as peers see it. */
    public static final String LOCAL_NODE = "watch";

    static final MessageClient MESSAGES = new MessageClient();
    static final ChannelClient CHANNELS = new ChannelClient();
    static final Map<String, Peer> PEERS = new ConcurrentHashMap<>();

    private Wearable() {}

    public static MessageClient getMessageClient(Context context) {
        return MESSAGES;
    }

    public static ChannelClient getChannelClient(Context context) {
        return CHANNELS;
    }

    /** A connected node that plays the phone app. */
    public static final class Peer {
        public final String nodeId;
        private final BlockingQueue<MessageEvent> received = new LinkedBlockingQueue<>();

        public Peer(String nodeId) {
            this.nodeId = nodeId;
            PEERS.put(nodeId, this);
        }

        /** Sends a message to the watch's listeners. */
        public void send(String path, byte[] data) {
            MESSAGES.deliver(new MessageEvent.Event(path, nodeId, data));
        }

        /** Opens a channel to the watch that streams the given bytes. */
        public ChannelClient.Channel openChannel(String path, InputStream data) {
            return CHANNELS.open(nodeId, path, data);
        }

        /** The next message the watch sent to this node, or null after the timeout. */
        public MessageEvent receive(long timeoutMs) throws InterruptedException {
            return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        void take(MessageEvent e) {
            received.add(e);
        }
    }
}
