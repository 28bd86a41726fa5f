// Stand-in for the WebRTC engine's MediaCodecUtils check used by the decoder factories.
package com.quavito;

import android.media.MediaCodecInfo;
import android.os.Build;

public class CodecSupport {
    public static boolean isHardwareSupportedInCurrentSdk(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= 29) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName();
        return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
    }
}
