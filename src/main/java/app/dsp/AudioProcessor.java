package app.dsp;

/**
 * Front-end processing of fed 16-bit little-endian PCM: a high-pass filter that takes out DC and rumble, and an
 * automatic gain control that brings the frame's peak to a target level.
 */
public final class AudioProcessor {
    private static final AudioProcessor INSTANCE = new AudioProcessor();
    private static final double POLE = 0.995;
    private static final int TARGET_PEAK = 16384;
    private static final double MAX_GAIN = 8.0;

    /** Whether fed audio goes through the high-pass filter. */
    public volatile boolean enabled;
    /** Whether the native high-pass filter was initialised (HPFProcessJni.HPFInit, once per process). */
    public boolean initialized;
    private double lastIn;
    private double lastOut;

    public static AudioProcessor getInstance() {
        return INSTANCE;
    }

    /** Filters the frame in place (the filter state carries over to the next frame) and returns it. */
    public synchronized byte[] process(byte[] pcm) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            double x = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            lastOut = x - lastIn + POLE * lastOut;
            lastIn = x;
            put(pcm, i, lastOut);
        }
        return pcm;
    }

    /** Scales the first length bytes so their peak reaches the target, by at most MAX_GAIN; returns the frame. */
    public byte[] applyAgc(int length, byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        double gain = peak == 0 ? 1.0 : Math.min(MAX_GAIN, (double) TARGET_PEAK / peak);
        for (int i = 0; i + 1 < length; i += 2) {
            put(pcm, i, gain * (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
        }
        return pcm;
    }

    private static void put(byte[] pcm, int i, double sample) {
        int s = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
        pcm[i] = (byte) s;
        pcm[i + 1] = (byte) (s >> 8);
    }
}
