package com.baidu.rtc.audio;

/**
 * Audio settings of a room.
 */
public class AudioConfig {
    /** How the audio device is driven; 7 is the default mode, device quirks select others. */
    private int audioDeviceMode = 7;
    private int playoutChannels = 1;
    private int recordChannels = 1;

    public void setAudioDeviceMode(int mode) {
        audioDeviceMode = mode;
    }

    /** The recording source of the audio device (7: voice communication). */
    public int getAudioSource() {
        return audioDeviceMode;
    }

    public int getPlayoutChannels() {
        return playoutChannels;
    }

    public int getRecordChannels() {
        return recordChannels;
    }
}
