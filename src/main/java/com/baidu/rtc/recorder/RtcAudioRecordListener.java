package com.baidu.rtc.recorder;

import java.nio.ByteBuffer;

/**
 * Receives each recorded audio buffer and its byte count.
 */
public interface RtcAudioRecordListener {
    void onAudioRecord(ByteBuffer buffer, int count);
}
