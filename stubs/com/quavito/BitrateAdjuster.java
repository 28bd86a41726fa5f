// Stand-in for the WebRTC engine's BitrateAdjuster.
package com.quavito;

public interface BitrateAdjuster {
    void setTargets(int targetBitrateBps, int targetFps);

    void reportEncodedFrame(int size);

    int getAdjustedBitrateBps();
}
