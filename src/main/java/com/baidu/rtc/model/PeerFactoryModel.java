/*
 * Creates the camera, screen-share and audio tracks of a peer from a shared PeerConnectionFactory
 * and manages the objects behind them. initialize2 stores the factory, EGL context and feature
 * config that every create method uses, so it must run first. Per-peer video objects live in
 * PeerResources, which createVideoTrack reuses or replaces according to the peer's video state and
 * which release tears down. DummyVideoCapturer stands in for a camera: frames are either handed
 * straight to its observer or, with a render thread, uploaded as RGB into a GL texture and emitted
 * as texture frames.
 */
package com.baidu.rtc.model;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.rtc.RTCVideoFrame;
import com.baidu.rtc.ScreenCapturer;
import com.baidu.rtc.logreport.LogEvent;
import com.baidu.rtc.logreport.LogReporter;
import com.baidu.rtc.model.data.PeerClientData;
import com.baidu.rtc.model.data.RtcFeatureConfig;
import com.quavito.AudioSource;
import com.quavito.AudioTrack;
import com.quavito.BRTCSetting;
import com.quavito.CapturerObserver;
import com.quavito.EglBase;
import com.quavito.GlRectDrawer;
import com.quavito.GlUtil;
import com.quavito.Logging;
import com.quavito.MediaConstraints;
import com.quavito.NV21Buffer;
import com.quavito.PeerConnectionFactory;
import com.quavito.RendererCommon;
import com.quavito.SurfaceTextureHelper;
import com.quavito.TextureBufferImpl;
import com.quavito.VideoCapturer;
import com.quavito.VideoFrame;
import com.quavito.VideoProcessor;
import com.quavito.VideoSink;
import com.quavito.VideoSource;
import com.quavito.VideoTrack;

import java.nio.ByteBuffer;

import media.frame.VideoFrame2;

public class PeerFactoryModel {
    /**
     * Shared sink that discards every frame.
     */
    public static VideoSink emptySink = new VideoSink() {
        @Override
        public void onFrame(VideoFrame videoFrame) {
            //空实现
        }
    };
    private Context context;
    private PeerConnectionFactory factory;
    private EglBase.Context eglContext;
    private RtcFeatureConfig featureConfig;
    private final static String LOG_TAG = "brtc_peerConnection";
    /**
     * 4x4 identity used by the render thread to draw uploaded frames without any transform.
     */
    private static final float[] IDENTITY_MATRIX =
            new float[]{1.0f, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 1.0f};

    /**
     * Returns the shared array itself, so a caller that writes into it changes the matrix every
     * render thread draws with.
     */
    public static float[] getIdentityMatrix() {
        return IDENTITY_MATRIX;
    }

    public void initialize2(Context context,
                            PeerConnectionFactory factory,
                            EglBase.Context eglContext,
                            RtcFeatureConfig featureConfig) {
        this.context = context;
        this.factory = factory;
        this.eglContext = eglContext;

        this.featureConfig = featureConfig;
        // The NTP sync runs on its own thread so this call does not wait for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BRTCSetting.syncNTPTime();
            }
        }).start();
        Logging.d(LOG_TAG, "PeerFactoryModel New");
    }

    public void release() {
        //目前逻辑无需 release
    }

    /**
     * 创建视频轨道
     */
    public VideoTrack createVideoTrack(PeerClientData peerData, PeerResources peerResources) {
        /**
         * 先释放
         */
        // States other than 0 keep the existing source, because the capturer stays bound to its
        // observer.
        boolean keepSource = peerData.videoState != 0 && peerResources.videoSource != null;
        if (peerResources.videoSource != null && !keepSource) {
            peerResources.videoSource.dispose();
        }
        // Otherwise the previous source is disposed just above, so each call leaves exactly one
        // live source in peerResources.
        if (!keepSource) {
            peerResources.videoSource = factory.createVideoSource(false);
        }

        // Processor and output format are applied on every call, so a kept source also picks up
        // the current processor and the current videoWidth, videoHeight and frameRate.
        peerResources.videoSource.setVideoProcessor(peerResources.processor);
        peerResources.videoSource.adaptOutputFormat(peerData.videoWidth,
                peerData.videoHeight, peerData.frameRate);
        // Only state 0 builds a new texture helper and binds the capturer to the current source's
        // observer; other states rely on the binding made by an earlier call.
        if (peerData.videoState == 0) {
            //没有释放就不能初始化
            if (peerResources.surfaceTextureHelper != null) {
                peerResources.surfaceTextureHelper.dispose();
                Logging.d(LOG_TAG, "localTextureHelper dispose");
            }
            peerResources.surfaceTextureHelper =
                    SurfaceTextureHelper.create("video renderer",
                            eglContext, false);
            peerResources.capturer.initialize(peerResources.surfaceTextureHelper,
                    context, peerResources.videoSource.getCapturerObserver());
            Logging.d(LOG_TAG, "createVideoTrack, user:" + peerData.userInfo + ", "
                    + "local:" + peerResources.surfaceTextureHelper);
        }
        LogReporter.report(LogEvent.OPEN_CAMERA_START, new Object[]{"PCRTCClient-createVideoTrack"
             , peerData.frameRate, peerData.videoWidth, peerData.videoHeight, peerData.captureWidth,
                peerData.captureHeight});
        // Capture starts for states 0 and 1 unless it is deferred and not forced; for example,
        // deferCapture true with forceCapture false only logs, and any other state leaves the
        // capturer untouched here.
        if (peerData.videoState == 0
                || peerData.videoState == 1) {
            if (peerData.deferCapture && !peerData.forceCapture) {
                Logging.d(LOG_TAG, "videoCapture startCapture skip, state: " + peerData.videoState);
            } else {
                peerResources.capturer.startCapture(peerData.captureWidth, peerData.captureHeight,
                        peerData.frameRate);
            }
        }
        // The previous track is disposed before the replacement is created, so peerResources holds
        // one camera track at a time; its id "ARDAMSv0" differs from the screen-share track id.
        if (peerResources.videoTrack != null) {
            peerResources.videoTrack.dispose();
            Logging.d(LOG_TAG, "videoTrack dispose");
        }
        peerResources.videoTrack = factory.createVideoTrack("ARDAMSv0", peerResources.videoSource);
        peerResources.videoTrack.setEnabled(peerData.videoEnabled);
        // Runs only when a sink has been set on the resources.
        if (peerResources.sink != null) {
            peerResources.videoSource.ke(peerResources.sink);
        }
        Logging.d(LOG_TAG, "createVideoTrack is null " + (peerResources.videoTrack == null));
        return peerResources.videoTrack;
    }

    /**
     * 创建分享轨道
     */
    public VideoTrack createScreenShareTrack(PeerClientData peerData, PeerResources peerResources) {
        // Screen sharing creates a fresh source flagged as a screencast and a new texture helper,
        // then binds the screen capturer to that source's observer.
        peerResources.videoSource = factory.createVideoSource(true);
        peerResources.surfaceTextureHelper =
                SurfaceTextureHelper.create("share screen renderer", eglContext);
        peerResources.screenCapturer.initialize(peerResources.surfaceTextureHelper,
                context, peerResources.videoSource.getCapturerObserver());
        peerResources.screenCapturer.setScreenShareParams(featureConfig.screenShareParams);
        peerResources.videoTrack = factory.createVideoTrack("ARDAMSv1", peerResources.videoSource);
        // Without screen-share params the track is enabled by default; with them,
        // mEnableVideoCapture decides.
        if (featureConfig.screenShareParams != null) {
            peerResources.videoTrack.setEnabled(
                    featureConfig.screenShareParams.mEnableVideoCapture);
        } else {
            peerResources.videoTrack.setEnabled(true);
        }
        return peerResources.videoTrack;
    }

    public AudioTrack createAudioTrack(PeerClientData peerData, AudioResources audioRes) {
        MediaConstraints audioConstraints = featureConfig.createMediaConstraints();
        audioRes.audioSource = factory.createAudioSource(audioConstraints);
        audioRes.audioTrack = factory.createAudioTrack("ARDAMSa0", audioRes.audioSource);
        // When screen-share params exist, their mEnableAudioCapture decides the track's enabled
        // state and peerData.audioEnabled is not used.
        if (featureConfig.screenShareParams != null) {
            audioRes.audioTrack.setEnabled(
                    featureConfig.screenShareParams.mEnableAudioCapture);
        } else {
            audioRes.audioTrack.setEnabled(peerData.audioEnabled);
        }
        if (audioRes.audioTrack != null) {
            // Volume is a percentage turned into a gain; multiplying by 1.0 forces floating-point
            // division, so 80 gives 0.8 instead of the integer result 0.
            audioRes.audioTrack.setVolume(peerData.volume * 1.0 / 100);
        }
        return audioRes.audioTrack;
    }

    /**
     * 仅供本地用户
     * 摄像头打开或关闭，本地预览也随之打开或关闭
     */
    public void toggleVideoCapture(boolean start, PeerClientData peerData, PeerResources peerResources) {
        // A missing resources object or capturer makes this a no-op, and exceptions from starting
        // or stopping are printed and swallowed, so callers never see them.
        try {
            if (peerResources == null || peerResources.capturer == null) {
                return;
            }
            if (start) {
                Logging.d(LOG_TAG, "videoCaptureStart");
                peerResources.capturer.startCapture(peerData.captureWidth, peerData.captureHeight,
                        peerData.frameRate);
            } else {
                Logging.d(LOG_TAG, "videoCapturePause");
                peerResources.capturer.stopCapture();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one peer's video objects; createVideoTrack and createScreenShareTrack fill it and
     * release empties it.
     */
    public static class PeerResources {
        public SurfaceTextureHelper surfaceTextureHelper;
        public VideoSource videoSource;
        public VideoTrack videoTrack;
        public VideoCapturer capturer;
        public VideoProcessor processor;
        public VideoSink sink;
        public ScreenCapturer screenCapturer;

        /**
         * Capturers are stopped and disposed before the source they feed and the texture helper
         * they use; each field is set to null even when its dispose throws, so a second call skips
         * it. videoTrack and processor are left unchanged.
         */
        public void release() {
            if (capturer != null) {
                try {
                    capturer.stopCapture();//capturer stop
                    capturer.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                capturer = null;
                Logging.d(LOG_TAG, "videoCapturer stop");
            }

            if (screenCapturer != null) {
                try {
                    screenCapturer.stopCapture();
                    screenCapturer.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                screenCapturer = null;
                Logging.d(LOG_TAG, "screenCapturer dispose");
            }

            if (videoSource != null) {
                try {
                    Logging.d(LOG_TAG, "videoSource dispose");
                    videoSource.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    videoSource = null;
                }

            }
            if (surfaceTextureHelper != null) {
                try {
                    surfaceTextureHelper.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    surfaceTextureHelper = null;
                }
            }
            if (sink != null) {
                sink = null;
            }
        }
    }

    /**
     * Capturer with no camera: the caller pushes frames through deliverFrame, renderFrame or
     * postDummyFrame, and the capture calls only record the size and manage the optional render
     * thread.
     */
    public static class DummyVideoCapturer implements VideoCapturer {

        private final EglBase.Context eglContext;
        private boolean useRenderThread;
        private SurfaceTextureHelper textureHelper;
        private CapturerObserver observer;
        private int width, height;
        private RenderThread renderThread = null;
        private boolean running = false;

        public DummyVideoCapturer(EglBase.Context eglContext, boolean useRenderThread) {
            this.eglContext = eglContext;
            this.useRenderThread = useRenderThread;
        }

        /**
         * Only stores the observer and helper; the application context is not used. startCapture
         * and postDummyFrame use the observer without a null check, so initialize must come first.
         */
        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                Context applicationContext,
                CapturerObserver capturerObserver) {
            observer = capturerObserver;
            textureHelper = surfaceTextureHelper;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            Logging.d(LOG_TAG, "DummyVideoCapture width:" + width + " height:" + height + " framerate:"
                    + framerate);
            // Width and height are stored before the render thread starts, because its run method
            // sizes the SurfaceTexture from them.
            this.width = width;
            this.height = height;
            observer.onCapturerStarted(true);
            if (useRenderThread) {
                startRenderThread();
            }
        }

        /**
         * The running flag turns repeated calls into no-ops; awaitReady blocks until the thread
         * has created its Handler, so queueFrame and requestQuit can post as soon as this returns.
         */
        public void startRenderThread() {
            if (!running) {
                renderThread = new RenderThread();
                renderThread.start();
                renderThread.awaitReady();
                running = true;
            }
        }

        public void postDummyFrame(Handler handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // NV21 takes 12 bits per pixel, so a 640x480 frame needs 460800 zero bytes;
                    // the frame gets rotation 0 and is released once the observer returns.
                    byte[] data = new byte[width * height * 3 / 2];
                    VideoFrame videoFrame = new VideoFrame(
                            new NV21Buffer(data, width, height, null), 0, System.nanoTime());
                    observer.onFrameCaptured(videoFrame);
                    videoFrame.release();
                    Logging.d(LOG_TAG, "dummy startCapture post Delay task!");
                }
            });
        }

        /**
         * Hands the frame straight to the observer on the calling thread; frames arriving before
         * initialize are dropped.
         */
        public void deliverFrame(RTCVideoFrame rtcVideoFrame) {//deliverFrame
            if (observer != null) {
                observer.onFrameCaptured(rtcVideoFrame);
            }
        }

        public void renderFrame(VideoFrame2 videoFrame) {
            // With no render thread, or before it is started, the frame is dropped; the queueFrame
            // result is ignored, so frames refused while the thread is busy are lost silently.
            if (useRenderThread) {
                if (renderThread != null) {
                    renderThread.queueFrame(videoFrame);
                }
            }
        }

        /**
         * Posts the quit message and joins, so the thread has released its GL resources and left
         * its loop before running is cleared and a new thread can be started.
         */
        public void stopRenderThread() {
            if (running) {
                renderThread.requestQuit();
                try {
                    renderThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                running = false;
            }
        }

        @Override
        public void stopCapture() {
            Logging.d(LOG_TAG, "DummyVideoCapture stopCapture");
            // Without a render thread, stopping has nothing to undo.
            if (useRenderThread) {
                stopRenderThread();
            }
        }

        /**
         * The new format is ignored; the size only changes through startCapture.
         */
        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void dispose() {
            Logging.d(LOG_TAG, "DummyVideoCapture dispose");
            // Empty on purpose
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        /**
         * 消费类，消费 VideoFrame2
         */
        public class RenderThread extends Thread {
            /**
             * The thread owns a private EGL context and message loop; frames and the quit request
             * arrive as messages, so all GL work stays on this thread.
             */
            private final static int MSG_FRAME = 1;
            private final static int MSG_QUIT = 2;

            private Handler handler = null;

            /**
             * Written by the render thread around each frame and read by queueFrame on other
             * threads; it covers only the frame being drawn, not messages already queued.
             */
            volatile private boolean busy = false;
            private GlRectDrawer drawer;
            private int textureId;
            private EglBase eglBase;
            // Lock for ready
            private Object[] lock = new Object[0];
            /**
             * Together with lock, forms the start-up handshake between run and awaitReady.
             */
            private volatile boolean ready = false;
            float[] transformMatrix;

            public void requestQuit() {
                Message msg = handler.obtainMessage(MSG_QUIT);
                handler.sendMessage(msg);
            }

            /**
             * Uploads the buffer as width x height RGB bytes into textureId, draws it onto the EGL
             * surface created on the helper's SurfaceTexture, and swapBuffers presents it there.
             */
            public void uploadFrame(ByteBuffer buffer, int width, int height) {
                eglBase.makeCurrent();
                // Bind our texture in this example, we use the RGB type texture.
                // We have to create and bind a texture first before uploading the texture.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB,
                        GLES20.GL_UNSIGNED_BYTE, buffer);
                //Draw texture
                drawer.drawRgb(textureId, IDENTITY_MATRIX, width, height, 0, 0, width, height);
                eglBase.swapBuffers();
            }

            /**
             * Makes the context current first, because releasing the drawer and deleting the
             * texture need it; the EGL base is released last.
             */
            public void releaseResources() {
                eglBase.makeCurrent();
                drawer.release();
                GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
                eglBase.release();
            }

            /**
             * Returns false, dropping the frame, while another frame is being drawn.
             */
            public boolean queueFrame(VideoFrame2 videoFrame) {
                boolean ret = true;
                if (busy) {
                    return false;
                }
                Message msg = handler.obtainMessage(MSG_FRAME);
                msg.obj = videoFrame;
                handler.sendMessage(msg);
                return ret;
            }

            @Override
            public void run() {
                // prepare must come before the no-argument Handler below, which binds to this
                // thread's looper.
                Looper.prepare();
                // EGL setup happens here so the context is current on this thread, where every
                // later GL call runs.
                eglBase = EglBase.create(eglContext, EglBase.CONFIG_PLAIN);
                textureHelper.setTextureSize(width, height);
                eglBase.createSurface(textureHelper.getSurfaceTexture());
                drawer = new GlRectDrawer();
                eglBase.makeCurrent();
                textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
                transformMatrix = new float[16];
                Matrix.setIdentityM(transformMatrix, 0);
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_FRAME:
                                busy = true;
                                VideoFrame2 videoFrame = (VideoFrame2) msg.obj;
                                uploadFrame(videoFrame.data, videoFrame.width, videoFrame.height);
                                // The identity matrix replaces whatever matrix the incoming
                                // VideoFrame2 carried, while its rotation and timestamp are copied
                                // over unchanged.
                                videoFrame.matrix = transformMatrix;
                                VideoFrame.TextureBuffer textureBuffer =
                                        new TextureBufferImpl(videoFrame.width, videoFrame.height,
                                                VideoFrame.TextureBuffer.Type.RGB, textureId,
                                                RendererCommon.convertMatrixToAndroidGraphicsMatrix(videoFrame.matrix),
                                                textureHelper.getHandler(), textureHelper.getYuvConverter(), null);
                                VideoFrame frame =
                                        new VideoFrame(textureBuffer, videoFrame.rotation, videoFrame.timestamp);
                                if (observer != null) {
                                    observer.onFrameCaptured(frame);
                                }
                                busy = false;
                                break;
                            // Releases GL resources and quits the looper, which ends run; ready is
                            // cleared first.
                            case MSG_QUIT:
                                ready = false;
                                releaseResources();
                                Looper looper = Looper.myLooper();
                                looper.quit();
                                break;
                        }
                    }
                };
                ready = true;
                synchronized (lock) {
                    lock.notifyAll();
                }
                Looper.loop();
            }

            /**
             * Waits in 2-second slices and rechecks ready, so a notify sent before the wait began
             * only delays it until the timeout; it returns only once ready is true, with no
             * overall limit.
             */
            public void awaitReady() {
                synchronized (lock) {
                    while (!ready) {
                        try {
                            lock.wait(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    /**
     * 音频
     */
    public static class AudioResources {
        /**
         * Audio source and track pair filled by createAudioTrack.
         */
        public AudioTrack audioTrack;
        public AudioSource audioSource;
    }
}
