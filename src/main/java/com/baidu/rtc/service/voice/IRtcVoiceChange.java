package com.baidu.rtc.service.voice;

import com.baidu.cloud.framework.PortOwner;
import com.baidu.rtc.service.data.BRTCVoiceChange;

/**
 * The voice-change plugin (loaded by name when present): a node of the audio chain backed by a
 * downloaded native library.
 */
public interface IRtcVoiceChange {
    void initSo(String soPath);

    void onCreate(int sampleRate, int channels, int frameSize);

    PortOwner getSink();

    void enableAudioEffect(boolean enable);

    void setAudioEffectType(BRTCVoiceChange.ChangeType type);

    void onDestroy();
}
