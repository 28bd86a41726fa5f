/*
 * Splits the multi-channel byte audio in src into one buffer per channel, resamples each through
 * its own native handle, and writes the results back into des channel by channel. initialize must
 * run before resample does anything. release frees every handle and clears the flag so initialize
 * can run again. All three methods are synchronized on the instance because they share the handle
 * map and the two scratch buffers.
 */
package com.baidu.speech.utils;

import app.speechutil.ArrayUtil;
import app.speechutil.SpeechUtils;

import java.util.Arrays;
import java.util.HashMap;

public class ResampleManager {
    /**
     * Once set, initialize returns at once. While unset, resample and release return without doing
     * anything.
     */
    public boolean initialized = false;

    /**
     * Maps each channel index (an Integer from 0 to channelCount - 1) to the Long handle that init
     * returned for it.
     */
    public final HashMap resamplers = new HashMap();

    public int channelCount = 1;

    /**
     * byteBuffer and shortBuffer are scratch buffers reused across channels and calls. Each is
     * reallocated only when the size it needs changes.
     */
    public byte[] byteBuffer = null;

    public short[] shortBuffer = null;

    public final synchronized void initialize(int channelCount, int srcSampleRate, int desSampleRate) {
        if (initialized) {
            return;
        }
        this.channelCount = channelCount;
        long resampleHandler = 0;

        // one native resampler per channel
        for (int i = 0; i < this.channelCount; i++) {
            resampleHandler = init(srcSampleRate, desSampleRate);
            resamplers.put(i, resampleHandler);
            LogUtil.e("ResampleManager", "resampleInit: resampleHandler = " + resampleHandler + " channel = " + i);
        }
        initialized = true;
    }

    public final synchronized void resample(byte[] src, byte[] des) {
        if (!initialized) {
            return;
        }
        // Bytes per channel: for example, 3200 bytes of stereo src give 1600 bytes, or 800 shorts,
        // per channel.
        int srcLength = src.length / channelCount;
        int desLength = des.length / channelCount;
        short[] src_short = null;

        for (int i = 0; i < channelCount; i++) {

            if (byteBuffer == null || byteBuffer.length != srcLength) {
                byteBuffer = new byte[srcLength];
            }
            Arrays.fill(byteBuffer, (byte) 0);
            SpeechUtils.selectMonoAudio(src, channelCount, i, byteBuffer);
            src_short = ArrayUtil.bytesToShorts(byteBuffer, 0, byteBuffer.length);

            // Two bytes per short: 6400 bytes of stereo des give 3200 bytes per channel, which is
            // 1600 output shorts.
            if (shortBuffer == null || shortBuffer.length != desLength / 2) {
                shortBuffer = new short[desLength / 2];
            }
            Arrays.fill(shortBuffer, (short) 0);
            Long resamplerHandler = (Long) resamplers.get(i);

            // With no handle for this channel, shortBuffer stays zero-filled, so silence is
            // written for it.
            if (resamplerHandler != null) {
                process(resamplerHandler, src_short, shortBuffer, src_short.length, shortBuffer.length);
            }
            SpeechUtils.insertToMultiAudio(ArrayUtil.shortsToBytes(shortBuffer), i, channelCount, des);
        }
    }

    public final synchronized void release() {
        if (!initialized) {
            return;
        }

        // Walks indices 0 to size - 1, the same keys initialize put.
        for (int i = 0; i < resamplers.size(); i++) {
            Long resamplerHandler = (Long) resamplers.get(i);
            if (resamplerHandler != null) {
                uninit(resamplerHandler);
            }
        }
        resamplers.clear();
        initialized = false;
    }

    public native static long init(int srcSampleRate, int desSampleRate);

    public native static int process(long resamplerHandler, short src[], short des[], int srcCount, int desCount);

    public native static int uninit(long resamplerHandler);
}
