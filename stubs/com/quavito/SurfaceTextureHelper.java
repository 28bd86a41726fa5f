// Stand-in for the WebRTC engine's SurfaceTextureHelper: a handler thread, a texture name and a
// SurfaceTexture on it (no GL in this runtime, so nothing is ever drawn into it). A listener gets each frame that the
// SurfaceTexture reports as an OES texture frame.
package com.quavito;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final int textureId = GlUtil.generateTexture(0);
    private final YuvConverter yuvConverter = new YuvConverter();
    private SurfaceTexture surfaceTexture;
    private int width;
    private int height;
    private volatile int frameRotation;
    private volatile VideoSink listener;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The shared EGL context is ignored; WebRTC's create sets up EGL on the new thread and returns
     * null when that fails.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext,
                                              boolean alignTimestamps) {
        return new SurfaceTextureHelper(threadName);
    }

    /** Body of the setFrameRotation task posted to the helper's thread. */
    public static void f(SurfaceTextureHelper helper, int rotation) {
        helper.frameRotation = rotation;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setDefaultBufferSize(width, height);
        }
        return surfaceTexture;
    }

    public synchronized void setTextureSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    public void startListening(VideoSink sink) {
        // A second call replaces the sink, whereas WebRTC's startListening throws when a listener
        // is already set.
        listener = sink;
        getSurfaceTexture().setOnFrameAvailableListener(texture -> {
            VideoSink current = listener;
            if (current != null) {
                // Unlike WebRTC, no updateTexImage call and an identity transform.
                VideoFrame.TextureBuffer buffer = new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.OES,
                        textureId, new Matrix(), handler, yuvConverter, null);
                VideoFrame frame = new VideoFrame(buffer, frameRotation, texture.getTimestamp());
                current.onFrame(frame);
                frame.release();
            }
        }, handler);
    }

    public void stopListening() {
        listener = null;
    }

    public Handler getHandler() {
        return handler;
    }

    public YuvConverter getYuvConverter() {
        return yuvConverter;
    }

    public synchronized void dispose() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        thread.quitSafely();
    }
}
