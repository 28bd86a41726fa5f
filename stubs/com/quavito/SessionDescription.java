// Stand-in for the WebRTC engine's SessionDescription (scrambled names: sep = type, end = text).
package com.quavito;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type sep;
    public final String end;
    /** Media address attached by ke(host, port); PeerConnection uses it when the text names none. */
    String host;
    String port;

    public SessionDescription(Type type, String description) {
        this.sep = type;
        this.end = description;
    }

    public void ke(String host, String port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return sep + ":" + end;
    }
}
