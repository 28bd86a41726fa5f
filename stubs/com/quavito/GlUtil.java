// Stand-in for the WebRTC engine's GlUtil. There is no GL in this runtime: texture names are
// handed out from a counter.
package com.quavito;

import java.util.concurrent.atomic.AtomicInteger;

public class GlUtil {
    private static final AtomicInteger nextTexture = new AtomicInteger(1);

    public static int generateTexture(int target) {
        return nextTexture.getAndIncrement();
    }
}
