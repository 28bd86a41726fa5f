package com.baidu.rtc;

import com.quavito.audio.JavaAudioDeviceModule;

import java.nio.ByteBuffer;

/**
 * A block of PCM samples at one audio point, with its capture time where the source knows it.
 */
public class RTCAudioSamples extends JavaAudioDeviceModule.AudioSamples {
    /** Presentation time in microseconds; 0 when not known. */
    public final long timestampUs;
    /** The engine's own buffer of these samples, where it hands one over. */
    public ByteBuffer extBuffer;

    public RTCAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
        this(audioFormat, channelCount, sampleRate, data, 0);
    }

    public RTCAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data, long timestampUs) {
        super(audioFormat, channelCount, sampleRate, data);
        this.timestampUs = timestampUs;
    }

    public void setExtBuffer(ByteBuffer buffer) {
        extBuffer = buffer;
    }
}
