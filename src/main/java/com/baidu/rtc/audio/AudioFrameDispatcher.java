/*
 * Fans each audio frame arriving on the in port out to two optional consumers: an outside audio
 * source's inner sample interface and a mixed-frame observer. Each consumer gets a new
 * RTCAudioSamples built from the frame bytes and timestamp, plus the channel count and sample rate
 * from the shared AudioConfig. The anonymous port reads the dispatcher's fields only when a frame
 * arrives, so setFrameObserver and stop take effect from the next frame.
 */
package com.baidu.rtc.audio;

import com.baidu.cloud.framework.InPort;
import com.baidu.cloud.framework.OutPort;
import com.baidu.cloud.framework.PortDirection;
import com.baidu.cloud.framework.PortOwner;
import com.baidu.rtc.RTCAudioSamples;
import com.baidu.rtc.model.Constants;
import media.frame.AudioFrame;

public class AudioFrameDispatcher implements PortOwner {
    private AudioConfig sampleConfig;
    /**
     * Only stop sets this, and nothing here clears it, so a stopped dispatcher drops every later
     * frame and cannot be restarted.
     */
    private boolean stopped = false;
    private Constants.IAudioFrameObserve frameObserver = null;
    private BdRTCAudioManager.OutAudioSourceToInnerInterface outAudioSource = null;
    private OutPort outPort;
    private InPort inPort;

    public void setFrameObserver(
            Constants.IAudioFrameObserve frameObserver) {
        this.frameObserver = frameObserver;
    }

    public void stop() {
        stopped = true;
        outAudioSource = null;
    }

    public AudioFrameDispatcher(
            Constants.IAudioFrameObserve frameObserver, AudioConfig sampleConfig,
            BdRTCAudioManager.OutAudioSourceToInnerInterface outAudioSource) {
        // The inner factory builds this port, so its handler reads this instance's fields. The
        // port is created before those fields are assigned, which works because they are read only
        // when a frame arrives.
        this.inPort = new InPortFactory().createInPort();
        this.outPort = new OutPort(PortDirection.OUT);
        this.frameObserver = frameObserver;
        this.sampleConfig = sampleConfig;
        this.outAudioSource = outAudioSource;
    }

    @Override
    public InPort getInPort() {
        return this.inPort;
    }

    @Override
    public OutPort getOutPort() {
        return this.outPort;
    }

    public class InPortFactory {
        private InPortFactory() {
        }

        public InPort createInPort() {
            return new InPort() {
                public void handleFrame(AudioFrame frame) {
                    if (stopped) {
                        return;
                    }
                    if (outAudioSource != null) {
                        // array() hands over the buffer's whole backing array, ignoring position
                        // and limit, and it throws for a buffer with no accessible array.
                        outAudioSource.getInnerSampleSetInterface().onAudioSamples(new RTCAudioSamples(
                                2,
                                sampleConfig.getRecordChannels(),
                                sampleConfig.getSampleRate(),
                                frame.data.array(),
                                frame.presentationTimeUs));
                    }

                    if (frameObserver != null) {
                        frameObserver.onMixedAudioFrame(new RTCAudioSamples(
                                2,
                                sampleConfig.getRecordChannels(),
                                sampleConfig.getSampleRate(),
                                frame.data.array(),
                                frame.presentationTimeUs));
                    }
                }

                @Override
                public void onConfigure(Object o) {
                }

                @Override
                public void onFrame(Object o) {
                    // A payload that is not an AudioFrame throws ClassCastException here.
                    handleFrame((AudioFrame) o);
                }
            };
        }
    }
}
