// Stand-in for the WebRTC engine's JavaAudioDeviceModule. The media link of the engine stand-in
// carries no audio, so this module only holds its settings and switches (scrambled names: static
// ke(Context) = builder, ke() = audio device info, ke(boolean) = microphone on, me(boolean) =
// playout on, ke(SLIReportInterface) = report sink; AudioSamples is also called up). With no audio
// to play, the speaker's mute shows in the log (tag JavaAudioDeviceModule).
package com.quavito.audio;

import android.content.Context;
import android.util.Log;

import com.baidu.rtc.logreport.SLIReportInterface;
import com.baidu.rtc.recorder.RtcAudioRecordListener;

import java.nio.ByteBuffer;

/**
 * Only holds settings and flags: no AudioRecord or AudioTrack is opened, so unlike the engine's
 * module it never captures or plays audio and never calls the error or samples callbacks set on
 * its builder.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    /** AudioRecord start error codes. */
    public enum me { AUDIO_RECORD_INIT_EXCEPTION, AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    /** AudioTrack start error codes. */
    public enum when { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(me errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(when errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    /** One block of PCM samples; its subclass AudioSamples is the name most callers use. */
    public static class up {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public up(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }

        public ByteBuffer getByteBuffer() {
            return ByteBuffer.wrap(data);
        }
    }

    public static class AudioSamples extends up {
        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            super(audioFormat, channelCount, sampleRate, data);
        }
    }

    /**
     * Callers override one of the two names. Samples are handed over as AudioSamples, which also
     * reaches an override of the up form.
     */
    public interface AudioSamplesCallback {
        default void onAudioSamples(AudioSamples samples) {
            onAudioSamples((up) samples);
        }

        default void onAudioSamples(up samples) {
        }
    }

    public static class Builder {
        private final Context context;
        private int audioSource;
        /**
         * A fixed default of 48000 Hz, where the engine's builder starts from the device's native
         * sample rate.
         */
        private int sampleRate = 48000;
        private boolean useHardwareAec;
        private boolean useHardwareNs;
        private boolean stereoInput;
        private boolean stereoOutput;
        private boolean useAudioRecord = true;
        private boolean useAudioTrack = true;
        private String audioDeviceOptions = "";
        private AudioRecordErrorCallback recordErrorCallback;
        private AudioTrackErrorCallback trackErrorCallback;
        private AudioSamplesCallback samplesCallback;
        private RtcAudioRecordListener recordListener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder ke(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder ke(boolean useHardwareNs) {
            this.useHardwareNs = useHardwareNs;
            return this;
        }

        public Builder ke(AudioRecordErrorCallback callback) {
            this.recordErrorCallback = callback;
            return this;
        }

        public Builder ke(AudioTrackErrorCallback callback) {
            this.trackErrorCallback = callback;
            return this;
        }

        public Builder ke(String audioDeviceOptions) {
            this.audioDeviceOptions = audioDeviceOptions;
            return this;
        }

        public Builder ke(RtcAudioRecordListener listener) {
            this.recordListener = listener;
            return this;
        }

        public Builder me(AudioSamplesCallback callback) {
            this.samplesCallback = callback;
            return this;
        }

        public Builder me(boolean useHardwareAec) {
            this.useHardwareAec = useHardwareAec;
            return this;
        }

        public Builder up(boolean stereoInput) {
            this.stereoInput = stereoInput;
            return this;
        }

        public Builder when(boolean useAudioRecord) {
            this.useAudioRecord = useAudioRecord;
            return this;
        }

        public Builder sep(boolean useAudioTrack) {
            this.useAudioTrack = useAudioTrack;
            return this;
        }

        public Builder sep(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder end(boolean stereoOutput) {
            this.stereoOutput = stereoOutput;
            return this;
        }

        public Builder sum(boolean stereoInput) {
            this.stereoInput = stereoInput;
            return this;
        }

        public AudioDeviceModule ke() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Builder settings;
    private volatile boolean microphoneEnabled = true;
    private volatile boolean playoutEnabled = true;
    private volatile boolean speakerMute;
    private volatile SLIReportInterface reportInterface;
    private volatile boolean released;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    public static Builder ke(Context context) {
        return new Builder(context);
    }

    public String ke() {
        return "sampleRate=" + settings.sampleRate + ",source=" + settings.audioSource
                + ",stereoIn=" + settings.stereoInput + ",stereoOut=" + settings.stereoOutput
                + ",hwAec=" + settings.useHardwareAec + ",hwNs=" + settings.useHardwareNs
                + ",options=" + settings.audioDeviceOptions;
    }

    public void ke(boolean enabled) {
        microphoneEnabled = enabled;
    }

    public void me(boolean enabled) {
        playoutEnabled = enabled;
    }

    public void ke(SLIReportInterface reportInterface) {
        this.reportInterface = reportInterface;
    }

    /**
     * Only stores the flag and logs it, where the engine's module silences its playout with it.
     */
    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
        Log.i("JavaAudioDeviceModule", mute ? "speaker muted" : "speaker unmuted");
    }

    @Override
    public void release() {
        released = true;
    }
}
