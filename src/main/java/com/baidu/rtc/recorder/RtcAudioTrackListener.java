package com.baidu.rtc.recorder;

import com.quavito.audio.JavaAudioDeviceModule;

/**
 * Receives each block of samples the audio device plays out.
 */
public interface RtcAudioTrackListener {
    void onAudioTrack(JavaAudioDeviceModule.up samples);
}
