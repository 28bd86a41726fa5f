// Stand-in for the WebRTC engine's EncodedImage. Its builder is called by two names: Builder with
// the real setters, and me (from EncodedImage.ke()) with scrambled ones (up(long) = capture time,
// me = width, ke(int) = height, up(int) = rotation, ke(buffer, release) = buffer, ke(type) = frame
// type, ke() = build).
package com.quavito;

import java.nio.ByteBuffer;

public class EncodedImage implements RefCounted {
    /**
     * WebRTC also has EmptyFrame and gives each type a native index; here there are only these two
     * types.
     */
    public enum FrameType { VideoFrameKey, VideoFrameDelta }

    /**
     * WebRTC's EncodedImage also carries a qp field, and its builder a setQp; this stub has
     * neither.
     */
    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    public final FrameType frameType;
    public final int rotation;
    private final RefCountTracker refCount;

    private EncodedImage(Builder b) {
        this.buffer = b.buffer;
        this.encodedWidth = b.encodedWidth;
        this.encodedHeight = b.encodedHeight;
        this.captureTimeNs = b.captureTimeNs;
        this.frameType = b.frameType;
        this.rotation = b.rotation;
        this.refCount = new RefCountTracker(b.releaseCallback);
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }

    public static Builder builder() {
        return new me();
    }

    public static me ke() {
        return new me();
    }

    public static class Builder {
        ByteBuffer buffer;
        Runnable releaseCallback;
        int encodedWidth;
        int encodedHeight;
        long captureTimeNs;
        FrameType frameType;
        int rotation;

        public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) {
            this.buffer = buffer;
            this.releaseCallback = releaseCallback;
            return this;
        }

        public Builder setEncodedWidth(int width) {
            this.encodedWidth = width;
            return this;
        }

        public Builder setEncodedHeight(int height) {
            this.encodedHeight = height;
            return this;
        }

        public Builder setCaptureTimeNs(long captureTimeNs) {
            this.captureTimeNs = captureTimeNs;
            return this;
        }

        public Builder setFrameType(FrameType frameType) {
            this.frameType = frameType;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public EncodedImage createEncodedImage() {
            return new EncodedImage(this);
        }
    }

    public static class me extends Builder {
        public me up(long captureTimeNs) {
            setCaptureTimeNs(captureTimeNs);
            return this;
        }

        public me me(int width) {
            setEncodedWidth(width);
            return this;
        }

        public me ke(int height) {
            setEncodedHeight(height);
            return this;
        }

        public me up(int rotation) {
            setRotation(rotation);
            return this;
        }

        public me ke(ByteBuffer buffer, Runnable releaseCallback) {
            setBuffer(buffer, releaseCallback);
            return this;
        }

        public me ke(FrameType frameType) {
            setFrameType(frameType);
            return this;
        }

        public EncodedImage ke() {
            return createEncodedImage();
        }
    }
}
