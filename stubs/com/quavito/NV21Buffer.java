// Stand-in for the WebRTC engine's NV21Buffer: an NV21 byte array of width x height.
package com.quavito;

/**
 * Unlike WebRTC's NV21Buffer, this stub has no toI420 or cropAndScale.
 */
public class NV21Buffer implements VideoFrame.Buffer {
    public final byte[] data;
    private final int width;
    private final int height;
    private final RefCountTracker refCount;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.refCount = new RefCountTracker(releaseCallback);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }
}
