// Robolectric shadow standing in for the native resampler behind ResampleManager (its native init,
// process, uninit): linear interpolation between neighbouring samples, one rate pair per handle.
package com.baidu.speech.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ResampleManager.class)
public class ShadowResampleManager {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, int[]> rates = new ConcurrentHashMap<>();

    @Implementation
    protected static long init(int srcSampleRate, int desSampleRate) {
        long handle = nextHandle.getAndIncrement();
        rates.put(handle, new int[]{srcSampleRate, desSampleRate});
        return handle;
    }

    /** Writes up to desCount samples and returns how many. */
    @Implementation
    protected static int process(long handle, short[] src, short[] des, int srcCount, int desCount) {
        int[] rate = rates.get(handle);
        if (rate == null || srcCount <= 0) {
            return -1;
        }
        int n = (int) Math.min(desCount, (long) srcCount * rate[1] / rate[0]);
        for (int i = 0; i < n; i++) {
            double pos = (double) i * rate[0] / rate[1];
            int lo = (int) pos;
            int hi = Math.min(lo + 1, srcCount - 1);
            des[i] = (short) Math.round(src[lo] + (src[hi] - src[lo]) * (pos - lo));
        }
        return n;
    }

    @Implementation
    protected static int uninit(long handle) {
        return rates.remove(handle) == null ? -1 : 0;
    }
}
