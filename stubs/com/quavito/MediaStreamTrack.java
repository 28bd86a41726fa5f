// Stand-in for the WebRTC engine's MediaStreamTrack (scrambled names: end = kind, ke = setEnabled).
package com.quavito;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    private final String kind;
    volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String end() {
        return kind;
    }

    public boolean ke(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean setEnabled(boolean enable) {
        return ke(enable);
    }

    /**
     * Only disables the track here, and it stays usable; a disposed WebRTC track throws on later
     * calls.
     */
    public void dispose() {
        enabled = false;
    }
}
