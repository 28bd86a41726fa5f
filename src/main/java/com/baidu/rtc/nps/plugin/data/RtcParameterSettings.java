package com.baidu.rtc.nps.plugin.data;

/**
 * What a room sends and how: media kinds, video encoding, audio rate and channels, SEI and
 * signalling.
 */
public class RtcParameterSettings {

    public enum RtcSignalChannelMode {
        RTC_SIGNAL_CHANNEL_MODE_TCP
    }

    public boolean hasAudio = true;
    public boolean hasVideo = true;
    public boolean hasData = false;
    public boolean autoPublish = false;

    public int videoWidth = 720;
    public int videoHeight = 1280;
    public int videoFps = 15;
    public int videoGopSize = 30;
    public int videoMinkbps = 1000;
    public int videoMaxkbps = 1200;
    public boolean enableFixedResolution = false;

    public int audioFrequency = 48000;
    public int outputAudioChannel = 1;

    public boolean ignoreUnknownSEI = false;
    public boolean enablePruneSignal = true;
    public RtcSignalChannelMode signalChannelMode = RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_TCP;

    public static RtcParameterSettings getDefaultSettings() {
        return new RtcParameterSettings();
    }
}
