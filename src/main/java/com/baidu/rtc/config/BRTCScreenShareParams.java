package com.baidu.rtc.config;

/**
 * What a screen share captures besides the screen.
 */
public class BRTCScreenShareParams {
    public boolean mEnableVideoCapture = true;
    public boolean mEnableAudioCapture = false;
    /** Size, frame rate and bitrate range (videoMinkbps, videoMaxkbps) of the captured screen. */
    public com.baidu.rtc.nps.plugin.data.RtcParameterSettings mVideoCaptureParams =
            new com.baidu.rtc.nps.plugin.data.RtcParameterSettings();
}
