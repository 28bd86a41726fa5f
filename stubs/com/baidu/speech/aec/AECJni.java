// Stand-in for the speech SDK's native echo canceller (com.baidu.speech.aec.AECJni). Each handle is an
// NLMS adaptive filter that learns the echo path from the playback reference and subtracts the
// estimated echo from the mic; the mic selector picks the louder of two mics.
package com.baidu.speech.aec;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AECJni {
    private static final int TAPS = 128;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Canceller> cancellers = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> selectors = new ConcurrentHashMap<>();

    private static final class Canceller {
        final double[] weights = new double[TAPS];
        final double[] history = new double[TAPS];
        int logLevel;
        long frames;
        long refFrames;
    }

    /** Returns a handle, or 0 when the model file cannot be read. */
    public static long init(String modelPath, int micCount, int refCount, boolean linear, boolean model) {
        if (!new File(modelPath).canRead()) {
            return 0;
        }
        long handle = nextHandle.getAndIncrement();
        cancellers.put(handle, new Canceller());
        return handle;
    }

    public static int setLogLevel(long handle, int level) {
        Canceller c = cancellers.get(handle);
        if (c == null) {
            return -1;
        }
        c.logLevel = level;
        return 0;
    }

    /**
     * Cancels the echo of ref in mic: out gets the linear output, residual the output after residual
     * echo suppression. energy gets mic, ref and out levels (dB), the echo return loss enhancement
     * (dB), the frames processed and the frames that had a reference.
     */
    public static int process(long handle, short[] mic, short[] ref, short[] out, short[] residual,
                              int mode, float[] energy, int playCount, int flags) {
        Canceller c = cancellers.get(handle);
        if (c == null) {
            return -1;
        }
        int n = Math.min(mic.length, Math.min(out.length, residual.length));
        double micE = 0, refE = 0, outE = 0, echoE = 0;
        double[] e = new double[n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(c.history, 0, c.history, 1, TAPS - 1);
            c.history[0] = i < ref.length ? ref[i] : 0;
            double y = 0, norm = 1.0;
            for (int k = 0; k < TAPS; k++) {
                y += c.weights[k] * c.history[k];
                norm += c.history[k] * c.history[k];
            }
            e[i] = mic[i] - y;
            double step = 0.5 * e[i] / norm;
            for (int k = 0; k < TAPS; k++) {
                c.weights[k] += step * c.history[k];
            }
            micE += (double) mic[i] * mic[i];
            refE += c.history[0] * c.history[0];
            outE += e[i] * e[i];
            echoE += y * y;
        }
        // residual echo suppression: the more of the frame the filter explained as echo, the lower the gain
        double gain = Math.max(0.1, Math.min(1.0, outE / (outE + 0.05 * echoE + 1e-9)));
        for (int i = 0; i < n; i++) {
            out[i] = clip(e[i]);
            residual[i] = clip(e[i] * gain);
        }
        c.frames++;
        if (refE > 0) {
            c.refFrames++;
        }
        if (energy != null && energy.length >= 6) {
            energy[0] = db(micE / n);
            energy[1] = db(refE / n);
            energy[2] = db(outE / n);
            energy[3] = energy[0] - energy[2];
            energy[4] = c.frames;
            energy[5] = c.refFrames;
        }
        return 0;
    }

    public static int resetEnergyInfo(long handle, float[] energy) {
        Canceller c = cancellers.get(handle);
        if (c == null) {
            return -1;
        }
        c.frames = 0;
        c.refFrames = 0;
        java.util.Arrays.fill(energy, 0f);
        return 0;
    }

    public static int free(long handle) {
        return cancellers.remove(handle) == null ? -1 : 0;
    }

    public static long selectInit() {
        long handle = nextHandle.getAndIncrement();
        selectors.put(handle, 1);
        return handle;
    }

    /**
     * Picks the louder of the two mics (16-bit little-endian PCM): selectedMic[0] is 1 for the first,
     * -1 for the second; out gets the chosen mic's samples.
     */
    public static int selectProcess(long handle, byte[] mic1, byte[] mic2, byte[] ref, int[] selectedMic,
                                    int currMic, int micLength, int refLength, short[] out) {
        if (!selectors.containsKey(handle)) {
            return -1;
        }
        double e1 = 0, e2 = 0;
        for (int i = 0; i + 1 < micLength; i += 2) {
            double s1 = (short) ((mic1[i] & 0xff) | (mic1[i + 1] << 8));
            double s2 = (short) ((mic2[i] & 0xff) | (mic2[i + 1] << 8));
            e1 += s1 * s1;
            e2 += s2 * s2;
        }
        int chosen = e1 == e2 ? (currMic == 0 ? 1 : currMic) : e1 > e2 ? 1 : -1;
        selectedMic[0] = chosen;
        selectors.put(handle, chosen);
        byte[] src = chosen < 0 ? mic2 : mic1;
        for (int i = 0; i < out.length && 2 * i + 1 < micLength; i++) {
            out[i] = (short) ((src[2 * i] & 0xff) | (src[2 * i + 1] << 8));
        }
        return 0;
    }

    private static short clip(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    private static float db(double meanSquare) {
        return (float) (10 * Math.log10(meanSquare + 1));
    }
}
