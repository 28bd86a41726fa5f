// Stand-in for the WebRTC engine's DataChannel (scrambled names: ke(Buffer) = send, ke(Observer) =
// registerObserver, up = close, end = label, sum = state). Messages travel as DATA frames on the
// owning PeerConnection's media link (wire format: top of PeerConnection.java).
package com.quavito;

import java.nio.ByteBuffer;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Buffer {
        public final ByteBuffer ke;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.ke = data;
            this.binary = binary;
        }
    }

    public static class Init {
        /** ordered */
        public boolean ke = true;
        /** maxRetransmits, -1 = reliable */
        public int up = -1;
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final PeerConnection owner;
    private final String label;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public boolean ke(Buffer buffer) {
        return state == State.OPEN && owner.sendData(label, buffer);
    }

    public boolean send(Buffer buffer) {
        return ke(buffer);
    }

    public void ke(Observer observer) {
        this.observer = observer;
    }

    /**
     * Goes straight to CLOSED, telling neither the peer nor the link; WebRTC passes through
     * CLOSING first.
     */
    public void up() {
        setState(State.CLOSED);
    }

    public String end() {
        return label;
    }

    public State sum() {
        return state;
    }

    void setState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    void receive(Buffer buffer) {
        Observer o = observer;
        // A message that arrives with no observer set is dropped here; WebRTC queues received
        // messages until an observer is registered.
        if (o != null && state == State.OPEN) {
            o.onMessage(buffer);
        }
    }
}
