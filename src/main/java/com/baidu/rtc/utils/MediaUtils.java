/*
 * Static PCM helpers. convertChannelCount reads samples through sample and writes them back low
 * byte first.
 */
package com.baidu.rtc.utils;

public final class MediaUtils {
    private MediaUtils() {
    }

    /**
     * Converts interleaved little-endian PCM between channel counts: fewer channels take the mean
     * of the source channels, more channels repeat them in turn.
     */
    public static byte[] convertChannelCount(int from, int to, int bytesPerSample, byte[] data) {
        // A trailing partial frame is dropped: 10 bytes of 16-bit stereo give 2 frames, and 8
        // output bytes when converting to stereo.
        int frames = data.length / (from * bytesPerSample);
        byte[] out = new byte[frames * to * bytesPerSample];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < to; c++) {
                long value;
                if (to < from) {
                    value = 0;
                    for (int s = 0; s < from; s++) {
                        value += sample(data, (f * from + s) * bytesPerSample, bytesPerSample);
                    }
                    // Every output channel gets the same mean, and the division truncates toward
                    // zero, so samples -1 and -2 give -1.
                    value /= from;
                } else {
                    // c % from cycles through the sources, so mono to stereo copies each sample
                    // twice.
                    value = sample(data, (f * from + c % from) * bytesPerSample, bytesPerSample);
                }
                for (int b = 0; b < bytesPerSample; b++) {
                    out[(f * to + c) * bytesPerSample + b] = (byte) (value >> (8 * b));
                }
            }
        }
        return out;
    }

    private static long sample(byte[] data, int at, int bytesPerSample) {
        // The sign comes from the top byte alone.
        long value = data[at + bytesPerSample - 1];
        for (int b = bytesPerSample - 2; b >= 0; b--) {
            value = (value << 8) | (data[at + b] & 0xff);
        }
        return value;
    }
}
