package com.baidu.rtc.model.data;

import com.baidu.rtc.JanusConnection;
import com.baidu.rtc.base.util.TaskExecutor;
import com.baidu.rtc.model.PeerFactoryModel;
import com.quavito.Loggable;
import com.quavito.Logging;
import com.quavito.VideoSink;
import com.quavito.audio.JavaAudioDeviceModule;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State of one PeerConnectionClient: what it sends and how, its local media resources, the
 * publisher connection and where the client is in its life (clientState).
 */
public class PeerClientData {
    /**
     * clientState bits: 1 factory made, 2 publisher connection made, 4 subscriber connection made,
     * 8 closing. setPhase starts a new phase with one bit; setState adds a bit.
     */
    public int clientState;

    public final TaskExecutor executor;
    public Loggable logger;
    public Logging.Severity logSeverity;
    public UserInfo userInfo = new UserInfo(0, "", "");
    public boolean debugLog;

    public JanusConnection mainConnection;
    public PeerFactoryModel.PeerResources mainResources;
    public PeerFactoryModel.PeerResources screenResources;
    public final CopyOnWriteArrayList<PeerFactoryModel.PeerResources> extraResources = new CopyOnWriteArrayList<>();
    public PeerFactoryModel.AudioResources audioHolder;
    public JavaAudioDeviceModule audioModule;
    public VideoSink remoteSink;
    public RtcFeatureConfig featureConfig;

    public boolean ready;
    public boolean peerCreated;
    public boolean autoPublish;
    public boolean pruneSignal;
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public boolean screenEnabled;
    public boolean dataEnabled;
    public boolean offerAudio = true;
    public boolean offerVideo = true;
    public boolean offerData;
    /** Nothing is being shared, so startShareScreen may start. */
    public boolean screenShareStopped = true;
    /** Whether the mocked answers accept audio / video (bypass accepts both). */
    public boolean hasAudio = true;
    public boolean hasVideo = true;
    public boolean bypass;
    public boolean simulcast;
    public int fallSource;
    public int fromSource;
    public int extVideoEncoderCount;
    public boolean flexFecEnabled;
    public boolean hwEncodeDisabled;
    public boolean hwDecodeDisabled;

    public String videoCodec = "h264";
    public String audioCodec = "opus";
    public int audioSource;
    public int audioSourceType;
    public int playoutChannels = 1;
    public int recordChannels = 1;
    public boolean stereoInput;
    public boolean useHwAec;
    public boolean useNs;
    public boolean aecEnabled = true;
    public String audioDeviceInfo;
    public JavaAudioDeviceModule.AudioSamplesCallback samplesCallback;
    /** The audio chain's hooks (BdRTCAudioManager): processed samples the sender takes (inner),
     * and where captured, remote (playout) and echo-cancelled samples enter the chain. */
    public JavaAudioDeviceModule.AudioSamplesCallback innerAudioSamplesCallback;
    public JavaAudioDeviceModule.AudioSamplesCallback recordSamplesCallback;
    public JavaAudioDeviceModule.AudioSamplesCallback remoteSamplesCallback;
    public JavaAudioDeviceModule.AudioSamplesCallback aecSamplesCallback;
    public int volume = 100;

    public int captureWidth = 640;
    public int captureHeight = 480;
    public int captureFps = 15;
    public int encodeWidth = 640;
    public int encodeHeight = 480;
    public int videoWidth = 640;
    public int videoHeight = 480;
    public int frameRate = 15;
    /** 0: capturer to be bound to a new source, 1: bound, capture to start; others: leave it. */
    public int videoState;
    public boolean deferCapture;
    public boolean forceCapture;
    public int capturerState;

    public PeerClientData(TaskExecutor executor) {
        this.executor = executor;
    }

    public void setPhase(int phase) {
        clientState = phase;
    }

    public void setState(int state) {
        clientState |= state;
    }

    public boolean hasState(int state) {
        return (clientState & state) != 0;
    }

    public boolean matchesState(int state) {
        return (clientState & state) == state;
    }

    public void resetState() {
        clientState = 0;
        peerCreated = false;
    }

    /** Video sizes follow the configured (forced) ones where they are set. */
    public void setFeatureConfig(RtcFeatureConfig config) {
        featureConfig = config;
        if (config.forceVideoWidth > 0 && config.forceVideoHeight > 0) {
            captureWidth = encodeWidth = videoWidth = config.forceVideoWidth;
            captureHeight = encodeHeight = videoHeight = config.forceVideoHeight;
        }
        if (config.forceFps > 0) {
            captureFps = frameRate = config.forceFps;
        }
    }

    public void setVideoEnabled(boolean enable) {
        videoEnabled = enable;
        enableVideoTrack(enable);
    }

    /** active true sends the microphone, false mutes it. */
    public void setAudioMute(boolean active, JavaAudioDeviceModule module) {
        audioEnabled = active;
        enableAudioTrack(active);
        if (module != null) {
            module.ke(active);
        }
    }

    public void pauseAudio() {
        enableAudioTrack(false);
    }

    public void resumeAudio() {
        enableAudioTrack(audioEnabled);
    }

    public void pauseVideo() {
        enableVideoTrack(false);
    }

    public void resumeVideo() {
        enableVideoTrack(videoEnabled);
    }

    private void enableVideoTrack(boolean on) {
        if (mainResources != null && mainResources.videoTrack != null) {
            mainResources.videoTrack.setEnabled(on);
        }
    }

    private void enableAudioTrack(boolean on) {
        if (audioHolder != null && audioHolder.audioTrack != null) {
            audioHolder.audioTrack.setEnabled(on);
        }
    }

    /** The local preview sink: gets the main source's frames. */
    public void setSink(VideoSink sink) {
        if (mainResources != null && mainResources.videoSource != null && sink != null) {
            mainResources.videoSource.ke(sink);
        }
    }

    /** The sink for remote video; added to every remote video track the room renders. */
    public void setRemoteSink(VideoSink sink) {
        remoteSink = sink;
    }

    public void setAudioModule(JavaAudioDeviceModule module) {
        audioModule = module;
    }

    /** Takes the module and starts its microphone and playout as the settings say. */
    public void attachAudioModule(JavaAudioDeviceModule module) {
        audioModule = module;
        if (module != null) {
            module.ke(audioEnabled);
            module.me(true);
        }
    }

    public void closeAudioSource() {
        if (audioHolder != null && audioHolder.audioTrack != null) {
            audioHolder.audioTrack.dispose();
            audioHolder.audioTrack = null;
            audioHolder.audioSource = null;
        }
    }

    public void stopCapture() {
        if (mainResources != null && mainResources.capturer != null) {
            mainResources.capturer.stopCapture();
        }
        for (PeerFactoryModel.PeerResources resources : extraResources) {
            if (resources.capturer != null) {
                resources.capturer.stopCapture();
            }
        }
    }

    /** Releases the screen source; while closing (state 8) the camera and extra sources too. */
    public void closeVideoSource() {
        if (screenResources != null) {
            screenResources.release();
        }
        if (hasState(8)) {
            if (mainResources != null) {
                mainResources.release();
            }
            for (PeerFactoryModel.PeerResources resources : extraResources) {
                resources.release();
            }
        }
    }
}
