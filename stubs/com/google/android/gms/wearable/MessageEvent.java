/* Stand-in for the Data Layer's MessageEvent (see Wearable): a message between two nodes. */
package com.google.android.gms.wearable;

/**
 * Unlike the Data Layer's MessageEvent, this interface has no getRequestId.
 */
public interface MessageEvent {
    String getPath();

    String getSourceNodeId();

    byte[] getData();

    final class Event implements MessageEvent {
        private final String path;
        private final String source;
        private final byte[] data;

        Event(String path, String source, byte[] data) {
            this.path = path;
            this.source = source;
            this.data = data;
        }

        @Override public String getPath() { return path; }
        @Override public String getSourceNodeId() { return source; }
        @Override public byte[] getData() { return data; }
    }
}
