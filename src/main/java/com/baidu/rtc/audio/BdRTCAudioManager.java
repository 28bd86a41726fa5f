/*
 * Builds and drives a chain of audio processing sinks for a peer connection and routes captured,
 * processed and remote audio through it. initAudioChain reads the voice-change, mix, mixWithSink
 * and observer settings once, so those setters must run before it. It puts up to three sinks into
 * a list in a fixed order (voice changer, AudioFilter mixer, AudioFrameDispatcher) and links each
 * sink's output to the next one's input. It also stores the sample callbacks in PeerClientData,
 * and those callbacks push frames into the head of the chain. The released, stopPublish and
 * recordEnabled flags decide per frame whether anything is forwarded, and destroy tears the chain
 * down.
 */
package com.baidu.rtc.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import com.baidu.cloud.framework.PortOwner;
import com.baidu.rtc.RTCAudioSamples;
import com.baidu.rtc.audio.file.AudioFilePlayer;
import com.baidu.rtc.cloud.mediaprocess.filter.AudioFilter;
import com.baidu.rtc.downloader.SoDownloader;
import com.baidu.rtc.model.Constants;
import com.baidu.rtc.model.data.PeerClientData;
import com.baidu.rtc.service.data.BRTCVoiceChange;
import com.baidu.rtc.service.voice.IRtcVoiceChange;
import com.quavito.Logging;
import com.quavito.audio.JavaAudioDeviceModule;
import media.frame.AudioFrame;
import reflect.ReflectUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BdRTCAudioManager implements IRtcAudioManager {
    /**
     * Lets the dispatcher fetch the inner samples callback from peerClientData when it asks,
     * instead of holding a value captured at construction.
     */
    public interface OutAudioSourceToInnerInterface {
        JavaAudioDeviceModule.AudioSamplesCallback getInnerSampleSetInterface();
    }

    private static final String TAG = "brtc_audio_manager";
    private WeakReference<Context> contextRef = null;
    private AudioConfig audioConfig;
    private Constants.IAudioFrameObserve audioFrameObserver = null;
    private PeerClientData peerClientData;
    private AudioFilter audioFilter;
    private AudioFrameDispatcher frameDispatcher;
    private List<PortOwner> sinks;
    private boolean voiceChangeEnabled = false;
    private boolean mixEnabled = false;
    /**
     * Filter input index used by the buffer form of setExternalMixAudio; it stays -1 until that
     * method first allocates it.
     */
    private int mixSinkIndex = -1;
    /**
     * Chooses what feeds the chain head: false means raw device capture from recordCallback, true
     * means frames arriving through audioChainSink.
     */
    private boolean recordEnabled = false;
    private boolean mixWithSink = false;
    /**
     * Filter input that receives remote playback. It is allocated in initAudioChain only when both
     * mixing and mixWithSink are on, and it is kept across later calls.
     */
    private int sinkIndex = -1;
    private boolean released = false;

    private IRtcVoiceChange voiceChange;

    private boolean stopPublish = false;
    private AudioFilePlayer filePlayer;
    HeadsetPlugin headsetPlugin = null;

    private Handler handler = new Handler(Looper.getMainLooper());

    public BdRTCAudioManager(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Ignores null or empty capture. Otherwise it gives the observer a new wrapper per frame, and
     * when recordEnabled is false it wraps the same byte array (no copy) as an AudioFrame for the
     * first sink. The timestamp is in microseconds, for example nanoTime 5,000,000,000 gives
     * 5,000,000.
     */
    JavaAudioDeviceModule.AudioSamplesCallback recordCallback = new JavaAudioDeviceModule.AudioSamplesCallback() {
        @Override
        public void onAudioSamples(JavaAudioDeviceModule.AudioSamples samples) {
            if(samples != null && samples.getData() != null && samples.getData().length !=0){
                if (audioFrameObserver != null) {
                    RTCAudioSamples sample = new RTCAudioSamples(samples.getAudioFormat(), samples.getChannelCount(), samples.getSampleRate(), samples.getData());
                    audioFrameObserver.onRecordAudioFrame(sample);
                }
                if(!recordEnabled) {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.size = samples.getData().length;
                    bufferInfo.offset = 0;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(samples.getData());
                    bufferInfo.presentationTimeUs = System.nanoTime() / 1000;
                    if (!released && !stopPublish && sinks != null && sinks.size() > 0) {
                        sinks.get(0).getInPort().onFrame(new AudioFrame(byteBuffer, bufferInfo));
                    }
                }
            }
        }
    };

    /**
     * Installed only when an observer was set before initAudioChain; it feeds the observer's
     * processed-record hook.
     */
    JavaAudioDeviceModule.AudioSamplesCallback aecCallback = new JavaAudioDeviceModule.AudioSamplesCallback() {
        RTCAudioSamples sample=null;
        @Override
        public void onAudioSamples(JavaAudioDeviceModule.AudioSamples samples) {
            if(samples != null && samples.getData() != null && samples.getData().length !=0) {
                // A new wrapper is created on every non-empty callback so the observer receives
                // the current samples.
                sample = new RTCAudioSamples(samples.getAudioFormat(), samples.getChannelCount(), samples.getSampleRate(), samples.getData());
                if (samples.getByteBuffer() != null) {
                    sample.setExtBuffer(samples.getByteBuffer());
                    sample.setExtBuffer(samples.getByteBuffer());
                }
                if (audioFrameObserver != null) {
                    audioFrameObserver.onRecordProcessedAudioFrame(sample);
                }
            }
        }
    };

    /**
     * The wrapper is built from the first non-null callback and then reused. Later calls only
     * replace its external buffer, so its format, channel count, rate and data stay those of the
     * first frame.
     */
    JavaAudioDeviceModule.AudioSamplesCallback playbackCallback = new JavaAudioDeviceModule.AudioSamplesCallback() {
        RTCAudioSamples sample=null;
        @Override
        public void onAudioSamples(JavaAudioDeviceModule.AudioSamples samples) {
            if(samples != null ) {
                if (sample==null){
                    sample = new RTCAudioSamples(samples.getAudioFormat(), samples.getChannelCount(), samples.getSampleRate(), samples.getData());
                    if (samples.getByteBuffer() != null)
                        sample.setExtBuffer(samples.getByteBuffer());
                }
                if (audioFrameObserver != null) {
                    sample.setExtBuffer(samples.getByteBuffer());
                    audioFrameObserver.onPlaybackAudioFrame(sample);
                }
                // Remote audio reaches the mixer only when mixing is on and initAudioChain
                // allocated sinkIndex, which needs mixWithSink.
                if (mixEnabled && sinkIndex >= 0) {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.size = samples.getData().length;
                    bufferInfo.offset = 0;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(samples.getData());

                    audioFilter.getInput(sinkIndex).onFrame(new AudioFrame(byteBuffer, bufferInfo));
                }
            }
        }
    };

    /**
     * Frames arriving here bypass the chain and go straight to the inner callback when no sinks
     * were built. When recordEnabled is set, they become the chain input instead of the raw
     * capture.
     */
    AudioChain audioChainSink = new AudioChain() {
        @Override
        public void onFrame(RTCAudioSamples sample) {
            // After destroy peerClientData is null, so this sink then drops every frame.
            if (peerClientData != null) {
                if ((sinks == null || sinks.size() < 1) && (peerClientData.innerAudioSamplesCallback != null )& !released && !stopPublish) {
                    peerClientData.innerAudioSamplesCallback.onAudioSamples(sample);
                }
                if(recordEnabled) {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.size = sample.getData().length;
                    bufferInfo.offset = 0;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(sample.getData());
                    bufferInfo.presentationTimeUs = System.nanoTime() / 1000;
                    if (!released && !stopPublish && sinks != null && sinks.size() > 0) {
                        sinks.get(0).getInPort().onFrame(new AudioFrame(byteBuffer, bufferInfo));
                    }
                }
            }
        }
    };

    @Override
    public void enableAudioMix(boolean enable) {
        mixEnabled = enable;
    }

    /**
     * Returns 0 after release() or when no chain was built with mixing enabled, otherwise 1. A
     * filter input is allocated on the first call and reused.
     */
    @Override
    public int setExternalMixAudio(ByteBuffer data, int len) {
        if (released || audioFilter == null) {
            return 0;
        }
        if (mixSinkIndex <= -1) {
            mixSinkIndex = audioFilter.addInput();
        }
        // The input is reconfigured with its own index on every call, not only when it is
        // allocated.
        audioFilter.getInput(mixSinkIndex).onConfigure(mixSinkIndex);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The frame size comes from len, not from the buffer's remaining bytes, and the offset is
        // always 0.
        bufferInfo.size = len;
        bufferInfo.offset = 0;

        audioFilter.getInput(mixSinkIndex).onFrame(new AudioFrame(data, bufferInfo));
        return 1;
    }

    @Override
    public int setExternalMixAudio(String filePath, boolean loop, int times, long startPos) {
        if (released) {
            return 0;
        }
        if(times==0){
            return 0;
        }
        if (filePlayer == null) {
            filePlayer = new AudioFilePlayer(audioConfig);
        }
        // Looping playback also switches mixing on; it needs the mixer of a chain built with mixing.
        if (loop) {
            if (audioFilter == null) {
                return 0;
            }
            enableAudioMix(true);
            filePlayer.setFilterChain(audioFilter);
        }
        return filePlayer.startPlayback(filePath, loop, times, startPos);
    }

    @Override
    public void pauseExternalMixAudio(){
        if(filePlayer!=null){
            filePlayer.pause();
        }
    }

    @Override
    public void resumeExternalMixAudio(){
        if(filePlayer!=null){
            filePlayer.resume();
        }
    }

    /**
     * Only sets the flag that stops forwarding in the callbacks and in setExternalMixAudio and
     * drops the headset plugin; destroy tears down the chain, and initAudioChain clears the flag
     * again.
     */
    public void release() {
        released = true;
        if (headsetPlugin != null) {
            headsetPlugin.onDestroy();
            headsetPlugin = null;
        }
    }

    /**
     * Also updates a dispatcher that already exists. Which callbacks get installed still depends
     * on the observer present when initAudioChain ran.
     */
    public void setAudioFrameObserver(Constants.IAudioFrameObserve observer) {
        audioFrameObserver = observer;
        if (frameDispatcher != null) {
            frameDispatcher.setFrameObserver(observer);
        }
    }

    public Constants.IAudioFrameObserve getAudioFrameObserver() {
        return audioFrameObserver;
    }

    /**
     * Reflects only the requested flags, not whether a chain was actually built.
     */
    public boolean isMixing() {
        return mixEnabled || voiceChangeEnabled;
    }

    /**
     * Repeated calls do nothing. audioConfig is only assigned in initAudioChain, so that must run
     * first.
     */
    public void startHeadsetPlugin() {
        if (headsetPlugin != null) {
            return;
        }
        headsetPlugin = new HeadsetPlugin();
        headsetPlugin.start(contextRef.get(), audioConfig.getAudioMode() == 2, audioConfig.getHeadsetOption());
    }

    public AudioChain getAudioChainSink() {
        return audioChainSink;
    }

    public HeadsetPlugin getHeadsetPlugin() {
        return headsetPlugin;
    }

    public void setMixWithSink(boolean mixWithSink) {
        this.mixWithSink = mixWithSink;
    }

    public void setVoiceChangeEnabled(boolean enabled) {
        voiceChangeEnabled = enabled;
        if(voiceChange!=null){
            voiceChange.enableAudioEffect(enabled);
        }
    }

    public void setStopPublish(boolean stopPublish) {
        this.stopPublish = stopPublish;
        Logging.d(TAG, "setStopPublish:"+stopPublish);

    }
    public void setRecordEnabled(boolean enable) {
        this.recordEnabled = enable;
    }

    public void setAudioEffectType(BRTCVoiceChange.ChangeType type) {
        if(voiceChange!=null){
            voiceChange.setAudioEffectType(type);
        }
    }

    /**
     * Builds the chain in a fixed order. For example, with voice change and mixing both on and the
     * changer loaded, sinks becomes [changer sink, filter, dispatcher], linked 0→1 and 1→2. The
     * dispatcher is added only when at least one of the first two stages was added.
     */
    public void initAudioChain(PeerClientData clientData, AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
        peerClientData = clientData;
        boolean audioEnabled = false;
        released = false;

        sinks = new ArrayList<>();

        if (voiceChangeEnabled) {
            audioEnabled = true;
            if (voiceChange == null ) {
                // The changer is loaded by class name. A null result skips that stage, but enabled
                // mixing can still turn audioEnabled back on.
                voiceChange = (IRtcVoiceChange) ReflectUtils.newInstance("com.baidu.rtc.cloud.bridge.voice.RtcVoiceChangeImpl");
            }
            if(voiceChange!=null){
                String p= SoDownloader.getSoPath(contextRef.get());
                voiceChange.initSo(p);
                voiceChange.onCreate(audioConfig.getSampleRate(),audioConfig.getRecordChannels(),960);
                sinks.add(voiceChange.getSink());
                Logging.d(TAG, "add audioChangeSink");
            }else{
                audioEnabled = false;
                Logging.d(TAG, "add audioChangeSink fail");
            }
        }

        if (mixEnabled) {
            audioEnabled = true;
            // The filter survives across calls and is reset and unmuted on each one.
            if (audioFilter == null) {
                audioFilter = new AudioFilter();
            }
            audioFilter.setPassThrough(false);
            audioFilter.reset();
            audioFilter.setOutputMuted(false);
            audioFilter.setInputMuted(false);
            if (mixWithSink && sinkIndex < 0) {
                sinkIndex = audioFilter.addInput();
            }

            sinks.add(audioFilter);
            Logging.d(TAG, "add AudioFilter");
        }
        if (audioEnabled) {
            frameDispatcher = new AudioFrameDispatcher(audioFrameObserver,audioConfig,new OutAudioSourceToInnerInterface(){

                @Override
                public JavaAudioDeviceModule.AudioSamplesCallback getInnerSampleSetInterface() {
                    return peerClientData.innerAudioSamplesCallback;
                }
            });
            sinks.add(frameDispatcher);
            Logging.d(TAG, "add BdRTCAudioEndSink");
        }

        // Link each sink's output to the next sink's input
        for (int i = 0; i<sinks.size(); i++) {
            if (i + 1 < sinks.size()) {
                sinks.get(i).getOutPort().connect(sinks.get(i + 1).getInPort());
            }
        }
        // Capture is hooked whenever an observer exists or any sink was built, because
        // recordCallback both notifies the observer and feeds sinks.get(0).
        if (audioFrameObserver != null || sinks.size() > 0) {
            peerClientData.recordSamplesCallback = recordCallback;
            Logging.d(TAG, "add setAudioSamplesReadyCallback");
        }

        // With mixing on but no playback input allocated, this callback only notifies the
        // observer.
        if (audioFrameObserver != null || mixEnabled) {
            peerClientData.remoteSamplesCallback = playbackCallback;
            Logging.d(TAG, "add setRemoteAudioSamplesReadyCallback");
        }

        if (audioFrameObserver != null) {
            peerClientData.aecSamplesCallback = aecCallback;
            Logging.d(TAG, "add setAudioAecSamplesReadyCallback");
        }
    }

    /**
     * The disconnects break the chain links before each component is released or stopped. Clearing
     * sinks makes the size checks in the callbacks stop forwarding. The component fields are kept,
     * so a later initAudioChain reuses the same objects.
     */
    public void destroy() {
        if(audioFilter!=null){
            audioFilter.getOutPort().disconnect();
            audioFilter.release();
        }
        if(filePlayer!=null){
            filePlayer.release();
        }
        if(voiceChange != null){
            voiceChange.onDestroy();
        }
        if (frameDispatcher != null) {
            frameDispatcher.getOutPort().disconnect();
            frameDispatcher.stop();
        }
        if (sinks != null) {
            sinks.clear();
        }
        peerClientData = null;
    }
}
