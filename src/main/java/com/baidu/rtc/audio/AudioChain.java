package com.baidu.rtc.audio;

import com.baidu.rtc.RTCAudioSamples;

/**
 * A stage that takes captured samples on their way to the sender.
 */
public interface AudioChain {
    void onFrame(RTCAudioSamples sample);
}
