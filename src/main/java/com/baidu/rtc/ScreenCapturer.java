/*
 * Turns a granted screen-capture permission into video frames. startCapture gets a MediaProjection
 * from the stored result Intent, sizes the texture helper and mirrors the screen into a virtual
 * display drawn onto the helper's surface; the captured frames go to the observer. initialize must
 * run first, because the context, helper and observer it stores are used there. stopCapture
 * releases the display and projection together and clears them, so capture can start again.
 * changeCaptureFormat is a stop followed by a start at the new size.
 */
package com.baidu.rtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import com.baidu.rtc.config.BRTCScreenShareParams;
import com.quavito.CapturerObserver;
import com.quavito.SurfaceTextureHelper;
import com.quavito.VideoCapturer;

/**
 * Captures the screen through MediaProjection into the texture helper's surface. It is made with
 * the result Intent of the user's screen-capture permission.
 */
public class ScreenCapturer implements VideoCapturer {
    private final Intent permissionData;
    private SurfaceTextureHelper textureHelper;
    private Context context;
    private CapturerObserver observer;
    private BRTCScreenShareParams params;
    private MediaProjection projection;
    private VirtualDisplay display;

    public ScreenCapturer(Intent permissionData) {
        this.permissionData = permissionData;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        textureHelper = surfaceTextureHelper;
        context = applicationContext;
        observer = capturerObserver;
    }

    public void setScreenShareParams(BRTCScreenShareParams params) {
        this.params = params;
    }

    /** New params while sharing: video capture off stops the screen capture. */
    public void updateParams(BRTCScreenShareParams params) {
        this.params = params;
        if (!params.mEnableVideoCapture) {
            stopCapture();
        }
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        // && binds tighter than ||, so this returns when params turn video capture off or when a
        // display already exists; with no params, capture goes ahead.
        if (params != null && !params.mEnableVideoCapture || display != null) {
            return;
        }
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The stored permission Intent is presented with RESULT_OK to obtain the projection.
        projection = manager.getMediaProjection(Activity.RESULT_OK, permissionData);
        textureHelper.setTextureSize(width, height);
        textureHelper.startListening(frame -> observer.onFrameCaptured(frame));
        // A public virtual display at the screen's density, with no callback or handler.
        display = projection.createVirtualDisplay("brtc_screen", width, height,
                context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                new Surface(textureHelper.getSurfaceTexture()), null, null);
        observer.onCapturerStarted(true);
    }

    public void stop() {
        stopCapture();
    }

    @Override
    public synchronized void stopCapture() {
        // Repeated stops do nothing. Clearing the display lets startCapture run again.
        if (display != null) {
            display.release();
            projection.stop();
            textureHelper.stopListening();
            display = null;
            projection = null;
            observer.onCapturerStopped();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
