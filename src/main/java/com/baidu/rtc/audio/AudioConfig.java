package com.baidu.rtc.audio;

/**
 * Audio settings of a room.
 */
public class AudioConfig {
    /** How the audio device is driven; 7 is the default mode, device quirks select others. */
    private int audioDeviceMode = 7;
    private int playoutChannels = 1;
    private int recordChannels = 1;
    private int sampleRate = 48000;
    /** 2: media mode (MODE_NORMAL routing); any other value: communication mode. */
    private int audioMode = 2;
    /** True leaves Bluetooth headsets out of the routing. */
    private boolean headsetOption = false;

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

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAudioMode() {
        return audioMode;
    }

    public void setAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    public boolean getHeadsetOption() {
        return headsetOption;
    }

    public void setHeadsetOption(boolean disableBluetooth) {
        headsetOption = disableBluetooth;
    }
}
