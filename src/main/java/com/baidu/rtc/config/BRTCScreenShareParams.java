package com.baidu.rtc.config;

/**
 * What a screen share captures besides the screen.
 */
public class BRTCScreenShareParams {
    public boolean mEnableVideoCapture = true;
    public boolean mEnableAudioCapture = false;
}
