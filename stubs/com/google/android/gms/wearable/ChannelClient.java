/* Stand-in for the Data Layer's ChannelClient (see Wearable): byte streams opened by peers. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Channels reach the app only when an in-process peer calls open, unlike the Data Layer, whose
 * channels come from connected devices.
 */
public class ChannelClient {
    public interface Channel {
        String getNodeId();

        String getPath();
    }

    public abstract static class ChannelCallback {
        public void onChannelOpened(Channel channel) {}
    }

    private final List<ChannelCallback> callbacks = new CopyOnWriteArrayList<>();

    ChannelClient() {}

    public Task<Void> registerChannelCallback(ChannelCallback callback) {
        callbacks.add(callback);
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
        return Tasks.forResult(callbacks.remove(callback));
    }

    public Task<InputStream> getInputStream(Channel channel) {
        return Tasks.forResult(((Open) channel).data);
    }

    /**
     * Only the peer's stream is closed here.
     */
    public Task<Void> close(Channel channel) {
        try {
            ((Open) channel).data.close();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    Channel open(String nodeId, String path, InputStream data) {
        Open ch = new Open(nodeId, path, data);
        for (ChannelCallback c : callbacks) c.onChannelOpened(ch);
        return ch;
    }

    private static final class Open implements Channel {
        final String node;
        final String path;
        final InputStream data;

        Open(String node, String path, InputStream data) {
            this.node = node;
            this.path = path;
            this.data = data;
        }

        @Override public String getNodeId() { return node; }
        @Override public String getPath() { return path; }
    }
}
