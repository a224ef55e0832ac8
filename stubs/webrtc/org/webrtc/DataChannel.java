// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** A data channel: it keeps its label, and send counts and logs what it is given. */
public class DataChannel {
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /** The channel's options: the defaults. */
    public static class Init {
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { OPEN }

    private final String label;
    private long messagesSent;
    private long bytesSent;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return State.OPEN;
    }

    public void registerObserver(Observer observer) {
    }

    public synchronized boolean send(Buffer buffer) {
        messagesSent++;
        bytesSent += buffer.data.remaining();
        Logging.log(Logging.Severity.LS_INFO, "DataChannel", label + " sent message " + messagesSent + " of "
                + buffer.data.remaining() + " bytes, " + bytesSent + " bytes in all");
        return true;
    }
}
