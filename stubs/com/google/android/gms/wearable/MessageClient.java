/* Stand-in for the Data Layer's MessageClient (see Wearable): messages to and from peers. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages pass only between in-process peers, and sendMessage gives the data's byte count, not
 * the request id the real client returns.
 */
public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent event);
    }

    private final List<OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();

    MessageClient() {}

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Wearable.Peer peer = Wearable.PEERS.get(nodeId);
        if (peer == null) return Tasks.forException(new IllegalStateException("node not connected: " + nodeId));
        peer.take(new MessageEvent.Event(path, Wearable.LOCAL_NODE, data));
        return Tasks.forResult(data.length);
    }

    void deliver(MessageEvent event) {
        for (OnMessageReceivedListener l : listeners) l.onMessageReceived(event);
    }
}
