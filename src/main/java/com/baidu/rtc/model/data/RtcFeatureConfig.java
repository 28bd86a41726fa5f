/*
 * Gathers the audio, video and network options of an RTC session and turns them into inputs for
 * the media engine. The constructor fixes most values from its arguments and from
 * device-compatibility fields of a BaiduRtcRoomImp. applySettings later overwrites the mutable
 * fields from an RtcParameterSettings. buildFeatureString reads both kinds of field and emits a
 * WebRTC field-trial style string of "Name/Value/" pairs, so applySettings must run first for its
 * values to show up there. createMediaConstraints and configureWebRtcAudio turn the audio flags
 * into engine constraints and into calls on the engine's static audio setters.
 */
package com.baidu.rtc.model.data;

import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.config.BRTCScreenShareParams;
import com.baidu.rtc.logreport.RtcLogReport;
import com.quavito.Logging;
import com.quavito.MediaConstraints;
import com.quavito.voiceengine.WebRtcAudioManager;
import com.quavito.voiceengine.WebRtcAudioUtils;

/**
 * Final fields are fixed by the constructor; non-final ones keep their initializers until
 * applySettings or other code assigns them.
 */
public class RtcFeatureConfig {

    // Logger tag
    private static final String TAG = "brtc_brtc_peerConnection";

    // Constraints keys.
    private static final String ECHO_CANCELLATION_KEY = "googEchoCancellation";
    /**
     * Keys used by createMediaConstraints; each one is paired with "false" when audio processing
     * is turned off.
     */
    private static final String AUTO_GAIN_CONTROL_KEY = "googAutoGainControl";
    private static final String HIGH_PASS_FILTER_KEY = "googHighpassFilter";
    private static final String NOISE_SUPPRESSION_KEY = "googNoiseSuppression";
    private static final String DTLS_SRTP_KEY_AGREEMENT_KEY = "DtlsSrtpKeyAgreement";

    public static final boolean FLAG_ENABLED = true;
    /**
     * Each BIT_n equals 1 << n, for example BIT_3 is 1 << 3 = 8.
     */
    public static final int BIT_5 = 32;
    public static final int BIT_4 = 16;
    public static final int BIT_3 = 8;
    public static final int BIT_2 = 4;
    public static final int BIT_1 = 2;

    // Disable all kinds of audio processing from WebRTC engine:
    // 1. Acoustic Echo Cancellation (AEC)
    // 2. Automatic Gain Control (AGC)
    // 3. High Pass Filter
    // 4. Noise Suppression
    public final boolean disableAudioProcessing;

    public final boolean optionFlag;
    public final boolean flexFec;
    public final boolean fixedResolution;
    /**
     * These come from the constructor's videoWidth, videoHeight and videoFps and reach the feature
     * string only when fixedResolution is true, except that forceFps is also always written as
     * BRTC.VideoFps.
     */
    public final int forceVideoWidth;
    public final int forceVideoHeight;
    public final int forceFps;
    public final String videoCodec;
    public final boolean codecFlag;
    /**
     * Must not be null, since buildFeatureString calls equals on it; "amr-wb" adds a
     * NeteqMaxDelayBucket entry of 10.
     */
    public final String audioCodec;
    public final boolean jitterRetransmission;

    public final boolean h264HighProfile;
    public final boolean hisiH264Hw;
    public final boolean mtkH264Decode;

    /**
     * Both bitrates reach the feature string only when forceSoftwareEncoder is set.
     */
    public final int videoMaxBitRate;
    public final int videoMinBitRate;
    /**
     * Written to the feature string only when above 0, and replaced there by 16 on devices with a
     * Hisi encoder.
     */
    public final int resolutionAlignment;

    // Disable built-in AEC even if device supports it.
    public final boolean builtInAec;

    // Disable built-in AGC even if device supports it.
    public final boolean builtInAgc;

    // Disable built-in NS even if device supports it.
    public final boolean builtInNs;

    // Allow to use OpenSL ES audio if device supports it in Android.
    public final boolean openSlEsAllowed;

    /**
     * The constructor sets both to the room's goneEnabled value.
     */
    public boolean goneFlag;
    public boolean goneFlagCopy;

    /**
     * Inverses of builtInAec and builtInNs, computed once in the constructor.
     */
    public final boolean builtInAecEnabled;
    public final boolean builtInNsEnabled;

    /**
     * Stays -1 until applySettings copies maxplaybackrate.
     */
    public int maxPlaybackRate = -1;

    public int keyAgreementProto = 0;
    public boolean forceSoftwareEncoder = false;
    /**
     * Becomes true the first time applySettings runs; the shown code never resets it.
     */
    public boolean parametersApplied = false;
    public boolean forceSoftwareDecoder = false;
    public boolean recordAecData = false;
    public final boolean goneFlagA;
    public boolean disableFrameDrop = false;
    public boolean forceSpsPpsIdrIsKeyframe = false;
    public final boolean dummyFlag;
    public boolean enableReportAudioLevel = true;
    public boolean enablePruneSignal = true;
    public boolean autoPublish = false;
    public boolean ignoreUnknownSEI = false;
    /**
     * The parameter networkMonitorDisabled is initialized as false
     * and is set to true when parameter enableNetworkMonitor is false
     */
    public boolean networkMonitorDisabled = false;

    /**
     * The constructor's argument replaces this initializer, because field initializers run before
     * the constructor body.
     */
    public int retryCount = 0;
    /**
     * Defaults to true, so the ReceiverRTT trial is emitted unless this is cleared before
     * buildFeatureString.
     */
    public boolean receiverRtt = true;

    public final int videoMergeWidth;
    public final int videoMergeHeight;

    /**
     * Only a value above 0 reaches the feature string; applySettings copies it from MaxNeteqDelay.
     */
    public int neteqMaxDelay = 0;

    public final int audioOption;
    public RtcParameterSettings.RtcAudioBitrateMode audioBitrateMode;
    public RtcParameterSettings.RtcAudioChannel audioChannel;
    /**
     * Null until applySettings sets it; while it is null, no degradation-preference entry is
     * emitted.
     */
    public RtcParameterSettings.RtcVideoDegradationPreference degradationPreference;

    /**
     * Only 0, 1 or 2 produce a BRTC-Encoder-BitrateMode entry; any other value emits nothing.
     */
    public final int encoderBitrateMode;
    public final int gatherCount;
    public final int errorCount;
    /**
     * A negative value suppresses the feature-string entry for this field and for opusComplexity;
     * 0 still counts as set.
     */
    public final int audioOnlyPlayoutDelay;
    public final int opusComplexity;
    public final boolean aacCodec;
    public final int extraMode;

    /**
     * A negative value leaves the detection-mode entry out of the feature string.
     */
    public final int networkDetectionMode;
    public final boolean frameDropFlag;
    public final boolean initFlag;
    public BRTCScreenShareParams screenShareParams;
    /**
     * Defaults to 30 and is emitted only together with forceSoftwareEncoder.
     */
    public int videoGopSize = 30;
    public SDKStatistics statistics;

    /** JSON signalling moves onto the data channels once ICE is up. */
    public boolean signalingOverDataChannel = true;
    /** False: the publisher's senders stay paused until the server resumes them. */
    public boolean mediaActiveByDefault = true;
    /** Value of the engine's ICE transport policy. */
    public int rtcPolicy = 0;
    /** Opus target bitrate in kbps, 0 for the codec's own. */
    public int audioBitrate = 0;
    /** Comma-separated codec names put first on their m= lines, e.g. "H264". */
    public String codecs = "";
    /**
     * Read once per instance, when it is constructed.
     */
    public String deviceInfo = RtcLogReport.getDeviceModel();
    /** Hardware encoder/decoder factories (the decoder one delivers SEI); needs an EGL context. */
    public boolean hardwareCodecEnabled = true;
    public boolean enableEncoder = true;
    public boolean enableDecoder = true;
    public boolean hwEncode = true;
    public boolean hwDecode = true;
    public java.util.Map<String, String> encodeParams = new java.util.HashMap<>();
    public boolean enableTrace = false;
    public boolean useAudioRecord = true;
    public boolean useAudioTrack = true;
    public boolean useAec = true;
    public String audioDeviceOptions = "";

    /**
     * Copies the per-session overrides from param, which must be non-null, onto the mutable
     * fields; final fields such as the bitrates and codecs stay unchanged. A string already
     * produced by buildFeatureString does not pick up these values, so call this first.
     */
    public void applySettings(RtcParameterSettings param) {
        forceSpsPpsIdrIsKeyframe = param.forceSpsPpsIdrIsKeyframe;
        forceSoftwareEncoder = param.forceSoftwareEncoder;
        forceSoftwareDecoder = param.forceSoftwareDecoder;
        parametersApplied = true;
        disableFrameDrop = param.disableDropFrame;
        enableReportAudioLevel = param.enableReportAudioLevel;
        keyAgreementProto = param.keyAgreementProto;
        autoPublish = param.autoPublish;
        enablePruneSignal = param.enablePruneSignal;
        degradationPreference = param.degradationPreference;
        neteqMaxDelay = param.MaxNeteqDelay;
        videoGopSize = param.videoGopSize;
        ignoreUnknownSEI = param.ignoreUnknownSEI;
        networkMonitorDisabled = !param.enableNetworkMonitor;
        maxPlaybackRate = param.maxplaybackrate;
    }

    // Creates audio constraints, turning off audio processing if requested.
    public MediaConstraints createMediaConstraints() {
        // A new object is built on every call; when disableAudioProcessing is false it is returned
        // empty, so no processing key is overridden.
        MediaConstraints audioConstraints = new MediaConstraints();
        if (disableAudioProcessing) {
            Logging.d(TAG, "Disabling audio processing");
            // Adds the four processing keys (echo cancellation, gain control, high-pass filter,
            // noise suppression), each set to "false".
            audioConstraints.ke.add(
                    new MediaConstraints.KeyValuePair(ECHO_CANCELLATION_KEY, "false"));
            audioConstraints.ke.add(
                    new MediaConstraints.KeyValuePair(AUTO_GAIN_CONTROL_KEY, "false"));
            audioConstraints.ke.add(
                    new MediaConstraints.KeyValuePair(HIGH_PASS_FILTER_KEY, "false"));
            audioConstraints.ke.add(
                    new MediaConstraints.KeyValuePair(NOISE_SUPPRESSION_KEY, "false"));
        }
        return audioConstraints;
    }

    /**
     * Arguments are positional and many share a type, so swapping two ints or booleans still
     * compiles; baiduRtcRoomImp must be non-null because four fields are read from it.
     */
    public RtcFeatureConfig(boolean initFlag,
                            int videoMergeWidth,
                            int videoMergeHeight,
                            int videoWidth,
                            int videoHeight,
                            int videoFps,
                            String videoCodec,
                            boolean codecFlag,
                            String audioCodec,
                            boolean noAudioProcessing,
                            boolean useOpenSLESE,
                            BaiduRtcRoomImp baiduRtcRoomImp,
                            int videoMaxBitRate,
                            int videoMinBitRate,
                            boolean dummyFlag,
                            boolean optionFlag,
                            boolean flexFec,
                            boolean fixedResolution,
                            boolean jitterRetransmission,
                            int resolutionAlignment,
                            boolean h264HighProfile,
                            int audioOption,
                            RtcParameterSettings.RtcAudioBitrateMode audioBitrateMode,
                            RtcParameterSettings.RtcAudioChannel audioChannel,
                            int encoderBitrateMode,
                            boolean hisiH264Hw,
                            boolean mtkH264Decode,
                            int gatherCount,
                            int errorCount,
                            int audioOnlyPlayoutDelay,
                            int opusComplexity,
                            boolean aacCodec,
                            int extraMode,
                            int networkDetectionMode,
                            boolean goneFlagA,
                            boolean frameDropFlag,
                            int retryCount
    ) {
        this.initFlag = initFlag;
        this.videoMergeWidth = videoMergeWidth;
        this.videoMergeHeight = videoMergeHeight;
        this.forceVideoWidth = videoWidth;
        this.forceVideoHeight = videoHeight;
        this.forceFps = videoFps;
        this.videoCodec = videoCodec;
        this.codecFlag = codecFlag;
        this.audioCodec = audioCodec;
        // The noAudioProcessing argument drives createMediaConstraints through this field.
        this.disableAudioProcessing = noAudioProcessing;
        this.openSlEsAllowed = useOpenSLESE;
        // The three built-in flags come from the room's device-compatibility fields, e.g.
        // deviceCompatFlag true makes builtInAec true and builtInAecEnabled false.
        this.builtInAec = baiduRtcRoomImp.deviceCompatFlag;
        this.builtInAgc = baiduRtcRoomImp.deviceCompatMedia;
        this.builtInNs = baiduRtcRoomImp.deviceCompatPublish;
        this.builtInAecEnabled = !builtInAec;
        this.builtInNsEnabled = !builtInNs;
        this.videoMaxBitRate = videoMaxBitRate;
        this.videoMinBitRate = videoMinBitRate;
        this.dummyFlag = dummyFlag;
        this.optionFlag = optionFlag;
        this.flexFec = flexFec;
        this.fixedResolution = fixedResolution;
        this.jitterRetransmission = jitterRetransmission;
        this.resolutionAlignment = resolutionAlignment;
        this.h264HighProfile = h264HighProfile;
        this.audioOption = audioOption;
        this.audioBitrateMode = audioBitrateMode;
        this.audioChannel = audioChannel;
        this.encoderBitrateMode = encoderBitrateMode;
        this.hisiH264Hw = hisiH264Hw;
        this.mtkH264Decode = mtkH264Decode;
        this.gatherCount = gatherCount;
        this.errorCount = errorCount;
        this.audioOnlyPlayoutDelay = audioOnlyPlayoutDelay;
        this.opusComplexity = opusComplexity;
        this.aacCodec = aacCodec;
        this.extraMode = extraMode;
        this.networkDetectionMode = networkDetectionMode;
        this.goneFlagA = goneFlagA;
        this.frameDropFlag = frameDropFlag;
        this.retryCount = retryCount;
        // The chained assignment writes goneFlag first and then copies the same value into
        // goneFlagCopy.
        this.goneFlagCopy = goneFlag = baiduRtcRoomImp.goneEnabled;
    }

    // Builds the feature flag string.
    public String buildFeatureString() {

        // Entries are appended in a fixed order, each ending in "/", so they join into one string;
        // with flexFec off and receiverRtt on it starts "WebRTC-Audio-ReceiverRTT/Enabled/".
        String flag = "";
        if (flexFec) {
            flag += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
        }

        if (receiverRtt) {
            flag += "WebRTC-Audio-ReceiverRTT/Enabled/";
        }

        // With 640x480 at 15 fps this adds
        // "BRTC.Fixed.Resolution/Enabled/BRTC.ForceVideoWidth/640/BRTC.ForceVideoHeight/480/BRTC.ForceFps/15/".
        if (fixedResolution) {
            flag = flag
                    + "BRTC.Fixed.Resolution/Enabled/"
                    + "BRTC.ForceVideoWidth/"
                    + forceVideoWidth + "/"
                    + "BRTC.ForceVideoHeight/"
                    + forceVideoHeight + "/"
                    + "BRTC.ForceFps/"
                    + forceFps + "/";
        }

        // A delay of 200 adds "BRTC.NeteqMaxDelay/200/"; 0 or less adds nothing.
        if (neteqMaxDelay > 0) {
            flag = flag
                    + "BRTC.NeteqMaxDelay/"
                    + neteqMaxDelay + "/";
        }

        if (audioCodec.equals("amr-wb")) {
            flag = flag + "BRTC.NeteqMaxDelayBucket/10/";
        }

        // For example, mode 1 adds "BRTC-Encoder-BitrateMode/1/", while -1 or 3 add nothing.
        if (encoderBitrateMode == 0 ||
                encoderBitrateMode == 1 ||
                encoderBitrateMode == 2) {
            flag += "BRTC-Encoder-BitrateMode/" + encoderBitrateMode + "/";
        }

        if (jitterRetransmission) {
            flag += "BRTC.Jitter.Retransmission/Enabled/";
        }

        if (h264HighProfile) {
            flag += "WebRTC-H264HighProfile/Enabled/";
            flag += "WebRTC-MediaTekH264/Enabled/";
        }

        if (hisiH264Hw) {
            flag += "BRTC.HisiH264HW/Enabled/";
        }

        if (mtkH264Decode) {
            flag += "BRTC.MTK.H264.Decode/Enabled/";
        }

        if (recordAecData) {
            flag += "BRTC.AECRecordData/Enabled/";
        }
        // This entry is unconditional, so the returned string is never empty.
        flag = flag
                + "BRTC.VideoFps/" + forceFps + "/";
        if (disableFrameDrop) {
            flag = flag
                    + "WebRTC-FrameDropper/Disabled/";
        }

        if (mtkH264Decode) {
            flag += "BRTC.MTK.H264.Decode/Enabled/";
        }

        // Uses >= 0, so a delay of 0 still emits "BRTC.Playout.Delay.AudioOnly/0/"; only negative
        // values skip it.
        if (audioOnlyPlayoutDelay >= 0) {
            flag += "BRTC.Playout.Delay.AudioOnly/" + audioOnlyPlayoutDelay + "/";
        }

        if (opusComplexity >= 0) {
            flag += "BRTC.Opus.Complexity/" + opusComplexity + "/";
        }

        if (aacCodec) {
            flag += "BRTC.Aac.Codec/Enabled/";
        }

        if (forceSoftwareDecoder) {
            flag += "BRTC.ForceSoftwareDecoder/Enabled/";
        }

        if (forceSpsPpsIdrIsKeyframe) {
            flag += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        }

        // Bitrate limits and GOP size are written only with the forced software encoder entry,
        // e.g. max 1000, min 300 and GOP 30 add
        // "BRTC.VideoMaxBitRate/1000/BRTC.VideoMinBitRate/300/BRTC.VideoGopSize/30/".
        if (forceSoftwareEncoder) {
            flag = flag
                    + "BRTC.ForceSoftwareEncoder/Enabled/"
                    + "BRTC.VideoMaxBitRate/"
                    + videoMaxBitRate + "/"
                    + "BRTC.VideoMinBitRate/"
                    + videoMinBitRate + "/"
                    + "BRTC.VideoGopSize/"
                    + videoGopSize + "/";
        }

        if (networkDetectionMode >= 0) {
            flag += "BRTC.Network.Detection.Mode/" + networkDetectionMode + "/";
        }


        // Written using the number returned by getValue(); while the field is null, this entry is
        // skipped.
        if (degradationPreference != null) {
            flag = flag + "BRTC-Video-Degradation-Preference/" + degradationPreference.getValue() + "/";
        }

        // Works on a local copy, so the Hisi override affects only this string and not the
        // configured value.
        int resolutionAlignment = this.resolutionAlignment;

        // A Hisi encoder forces 16 even when the configured value is 0, which would otherwise emit
        // nothing.
        if (com.baidu.rtc.base.util.CommonUtils.hasHisiEncoder()) {
            resolutionAlignment = 16;
        }

        if (resolutionAlignment > 0) {
            flag = flag + "BRTC.Required.Resolustion.Alignment/" + resolutionAlignment + "/";
        }

        return flag;
    }


    // Configure webrtc audio
    public void configureWebRtcAudio() {
        // Every call sets all four options, one setter each, with true or false; the OpenSL ES
        // flag is inverted, so openSlEsAllowed false passes true to the blacklist setter.
        if (!openSlEsAllowed) {
            Logging.d(TAG, "Disable OpenSL ES audio even if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true /* enable */);
        } else {
            Logging.d(TAG, "Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }

        // Each built-in flag is passed straight through, e.g. builtInAec true calls
        // setWebRtcBasedAcousticEchoCanceler(true).
        if (builtInAec) {
            Logging.d(TAG, "Disable built-in AEC even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true /* enable */);
        } else {
            Logging.d(TAG, "Enable built-in AEC if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }

        if (builtInAgc) {
            Logging.d(TAG, "Disable built-in AGC even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true /* enable */);
        } else {
            Logging.d(TAG, "Enable built-in AGC if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
        }

        if (builtInNs) {
            Logging.d(TAG, "Disable built-in NS even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true /* enable */);
        } else {
            Logging.d(TAG, "Enable built-in NS if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }
    }
}
