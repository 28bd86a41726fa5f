package com.baidu.rtc.nps.plugin.data;

/**
 * What a room sends and how: media kinds, video encoding, audio rate and channels, SEI and
 * signalling. One type for the plugin callers and the SDK's own (model) callers; the fields named
 * in the SDK's style (VideoCodec, MaxNeteqDelay, ...) are those only the SDK reads.
 */
public class RtcParameterSettings {

    /** TCP is the WebSocket transport, QUIC and UDP (KCP) the native ones. */
    public enum RtcSignalChannelMode {
        RTC_SIGNAL_CHANNEL_MODE_TCP,
        RTC_SIGNAL_CHANNEL_MODE_QUIC,
        RTC_SIGNAL_CHANNEL_MODE_UDP
    }

    public enum RtcAudioBitrateMode {
        RTC_AUDIO_BITRATE_VBR,
        RTC_AUDIO_BITRATE_CBR
    }

    public enum RtcAudioChannel {
        RTC_AUDIO_MONO,
        RTC_AUDIO_STEREO
    }

    /** What the encoder gives up first when bandwidth or CPU runs short; values as the engine numbers them. */
    public enum RtcVideoDegradationPreference {
        MAINTAIN_FRAMERATE(1),
        MAINTAIN_RESOLUTION(2),
        BALANCED(3);

        private final int value;

        RtcVideoDegradationPreference(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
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

    public boolean HasScreen = false;
    public String VideoCodec = "h264";
    public String AudioCodec = "opus";
    public int numExtVideoEncoder = 0;
    public boolean uploadSinkLog = false;
    public boolean forceSoftwareEncoder = false;
    public boolean forceSoftwareDecoder = false;
    public boolean forceSpsPpsIdrIsKeyframe = false;
    public boolean disableDropFrame = false;
    public boolean enableReportAudioLevel = true;
    public boolean enableNetworkMonitor = true;
    public int keyAgreementProto = 0;
    public int MaxNeteqDelay = 0;
    /** -1 leaves the codec's own maximum playback rate. */
    public int maxplaybackrate = -1;
    public RtcVideoDegradationPreference degradationPreference = null;

    public static RtcParameterSettings getDefaultSettings() {
        return new RtcParameterSettings();
    }
}
