// Stand-in for the WebRTC engine's VideoFrameDrawer: hands the frame's size to the drawer (no GL).
package com.quavito;

import android.graphics.Matrix;

public class VideoFrameDrawer {
    public void drawFrame(VideoFrame frame, GlRectDrawer drawer, Matrix additionalRenderMatrix) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        drawer.drawRgb(buffer instanceof VideoFrame.TextureBuffer ? ((VideoFrame.TextureBuffer) buffer).getTextureId() : 0,
                null, buffer.getWidth(), buffer.getHeight(), 0, 0, buffer.getWidth(), buffer.getHeight());
    }

    public void release() {
    }
}
