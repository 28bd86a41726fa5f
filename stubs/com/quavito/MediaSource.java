// Stand-in for the WebRTC engine's MediaSource (scrambled name: up = the native source handle).
package com.quavito;

public class MediaSource {
    private final long nativeSource;

    public MediaSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    public long up() {
        return nativeSource;
    }
}
