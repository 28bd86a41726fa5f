// Stand-in for the WebRTC engine's VideoCapturer.
package com.quavito;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    /**
     * Declares no InterruptedException, unlike WebRTC's stopCapture.
     */
    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
