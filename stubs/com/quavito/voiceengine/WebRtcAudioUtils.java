// Stand-in for the WebRTC engine's WebRtcAudioUtils (the called switches).
package com.quavito.voiceengine;

/**
 * The flags are only stored, and no audio effect here reads them.
 */
public class WebRtcAudioUtils {
    private static volatile boolean useWebRtcBasedAcousticEchoCanceler;
    private static volatile boolean useWebRtcBasedAutomaticGainControl;
    private static volatile boolean useWebRtcBasedNoiseSuppressor;

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        useWebRtcBasedAutomaticGainControl = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }
}
