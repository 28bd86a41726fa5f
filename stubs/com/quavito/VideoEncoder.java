// Stand-in for the WebRTC engine's VideoEncoder. Its nested types are called by two names in the
// tree: Settings fields width/height/startBitrate/maxFramerate (and name, automaticResizeOn) also
// as me/up/when/sep (mer, sum); CodecSpecificInfo also as ke; ScalingSettings.OFF also as when;
// EncodeInfo.ke = frame types.
package com.quavito;

public interface VideoEncoder {
    class Settings {
        public final String name;
        public final int width;
        public final int height;
        public final int startBitrate;
        public final int maxFramerate;
        public final boolean automaticResizeOn;
        public final String mer;
        public final int me;
        public final int up;
        public final int when;
        public final int sep;
        public final boolean sum;

        /**
         * Takes a name and no core count, unlike WebRTC's Settings, which starts with the number
         * of cores.
         */
        public Settings(String name, int width, int height, int startBitrate, int maxFramerate,
                        boolean automaticResizeOn) {
            this.name = mer = name;
            this.width = me = width;
            this.height = up = height;
            this.startBitrate = when = startBitrate;
            this.maxFramerate = sep = maxFramerate;
            this.automaticResizeOn = sum = automaticResizeOn;
        }
    }

    class ke {
    }

    class CodecSpecificInfo extends ke {
    }

    class EncodeInfo {
        public final EncodedImage.FrameType[] ke;

        public EncodeInfo(EncodedImage.FrameType[] frameTypes) {
            this.ke = frameTypes;
        }
    }

    class BitrateAllocation {
        public final int[][] bitratesBbs;

        public BitrateAllocation(int[][] bitratesBbs) {
            this.bitratesBbs = bitratesBbs;
        }

        public int getSum() {
            int sum = 0;
            for (int[] spatialLayer : bitratesBbs) {
                for (int bitrate : spatialLayer) {
                    sum += bitrate;
                }
            }
            return sum;
        }
    }

    class ScalingSettings {
        public static final ScalingSettings OFF = new ScalingSettings();
        public static final ScalingSettings when = OFF;

        public final boolean on;
        public final Integer low;
        public final Integer high;

        public ScalingSettings(int low, int high) {
            this.on = true;
            this.low = low;
            this.high = high;
        }

        private ScalingSettings() {
            this.on = false;
            this.low = null;
            this.high = null;
        }
    }

    interface Callback {
        void onEncodedFrame(EncodedImage frame, ke info);
    }

    VideoCodecStatus initEncode(Settings settings, Callback callback);

    VideoCodecStatus release();

    VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);

    VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);

    ScalingSettings getScalingSettings();

    String getImplementationName();

    default boolean isExternalEncoder() {
        return false;
    }
}
