// Stand-in for the WebRTC engine's GlRectDrawer. There is no GL in this runtime, so drawing
// leaves no pixels; the drawer only remembers what it was asked to draw.
package com.quavito;

public class GlRectDrawer {
    int lastTexture;
    int lastWidth;
    int lastHeight;

    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
                        int viewportY, int viewportWidth, int viewportHeight) {
        lastTexture = textureId;
        lastWidth = frameWidth;
        lastHeight = frameHeight;
    }

    public void release() {
        lastTexture = 0;
    }
}
