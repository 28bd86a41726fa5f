package com.baidu.rtc.service.data;

public class BRTCVoiceChange {
    /** The voice effect handed to the voice-change plugin; the plugin defines the others. */
    public enum ChangeType {
        NONE
    }
}
