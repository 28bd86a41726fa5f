package com.baidu.rtc.audio;

import java.nio.ByteBuffer;

/**
 * External audio a room mixes into what it sends: PCM pushed by the app or a file played along.
 */
public interface IRtcAudioManager {
    void enableAudioMix(boolean enable);

    int setExternalMixAudio(ByteBuffer data, int len);

    int setExternalMixAudio(String filePath, boolean loop, int times, long startPos);

    void pauseExternalMixAudio();

    void resumeExternalMixAudio();
}
