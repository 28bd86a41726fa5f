/*
 * Checks that ResampleManager converts interleaved 16-bit stereo from 24 kHz to 16 kHz per
 * channel, using linear ramps whose output is easy to predict.
 */
package com.baidu.speech.utils;

import static org.junit.Assert.assertEquals;

import app.speechutil.ArrayUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResampleManagerTest {
    @Test
    public void resamplesEachChannelFrom24To16kHz() {
        ResampleManager resampler = new ResampleManager();
        resampler.initialize(2, 24000, 16000);
        short[] src = new short[2 * 768];          // 32 ms of interleaved stereo at 24 kHz
        for (int i = 0; i < 768; i++) {
            src[2 * i] = (short) (10 * i);
            src[2 * i + 1] = (short) (-10 * i);
        }
        // 2048 bytes hold 1024 shorts, which is 512 stereo frames: 768 input frames divided by
        // 1.5.
        byte[] des = new byte[2 * 1024];           // 32 ms of stereo at 16 kHz
        resampler.resample(ArrayUtil.shortsToBytes(src), des);
        short[] out = ArrayUtil.bytesToShorts(des, 0, des.length);
        // A ramp of 10 per input sample becomes 15 per output sample; output frame 2 maps to input
        // position 3, value 30.
        for (int j = 0; j < 512; j++) {
            assertEquals(15 * j, out[2 * j]);
            assertEquals(-15 * j, out[2 * j + 1]);
        }
        resampler.release();
    }
}
