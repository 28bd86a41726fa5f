/*
 * Wraps a native media source handle and reports whatever the inherited up() returns as its
 * bitrate.
 */
package com.quavito;

public class BitrateMediaSource extends MediaSource {
    
    public BitrateMediaSource(long nativeHandle) {
        super(nativeHandle);
    }

    public long getBitrate() {
        return up();
    }
}
