package com.baidu.rtc.audio;

/**
 * Audio settings of a room.
 */
public class AudioConfig {
    /** How the audio device is driven; 7 is the default mode, device quirks select others. */
    private int audioDeviceMode = 7;

    public void setAudioDeviceMode(int mode) {
        audioDeviceMode = mode;
    }
}
