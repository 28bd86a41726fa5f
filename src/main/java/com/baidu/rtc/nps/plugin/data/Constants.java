package com.baidu.rtc.nps.plugin.data;

/**
 * Data types passed between the RTC room and its user.
 */
public class Constants {

    public static class LoginOptions {
    }

    public static class RtcStream {
    }

    /**
     * One frame of 16-bit PCM.
     */
    public static class RTCAudioSamples {
        private final byte[] data;
        private final int sampleRate;
        private final int channelCount;

        public RTCAudioSamples(byte[] data, int sampleRate, int channelCount) {
            this.data = data;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        public byte[] getData() {
            return data;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannelCount() {
            return channelCount;
        }
    }

    /**
     * One callback for each audio point: recorded, recorded after processing, mixed and playback.
     */
    public interface IAudioFrameObserve {

        void onRecordAudioFrame(RTCAudioSamples samples);

        void onRecordProcessedAudioFrame(RTCAudioSamples samples);

        void onMixedAudioFrame(RTCAudioSamples samples);

        void onPlaybackAudioFrame(RTCAudioSamples samples);
    }
}
