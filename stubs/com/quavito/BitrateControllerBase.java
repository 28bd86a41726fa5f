// Stand-in for the WebRTC engine's BaseBitrateAdjuster: keeps the targets, adjusts nothing.
package com.quavito;

class BitrateControllerBase implements BitrateAdjuster {
    protected int targetBitrateBps;
    protected int targetFps;

    @Override
    public void setTargets(int targetBitrateBps, int targetFps) {
        this.targetBitrateBps = targetBitrateBps;
        this.targetFps = targetFps;
    }

    @Override
    public void reportEncodedFrame(int size) {
    }

    @Override
    public int getAdjustedBitrateBps() {
        return targetBitrateBps;
    }
}
