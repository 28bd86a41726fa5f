package com.baidu.rtc.logreport;

import com.baidu.rtc.base.log.Logger;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Error log of a session: what went wrong, with its details, for the current user.
 */
public class LogManager {
    private static final String TAG = Logger.TAG_PREFIX + "error_log";
    private static final LogManager INSTANCE = new LogManager();

    private volatile long userId;

    public enum LogErrorType {
        PEERCONNECTION_CREATE_ERROR,
        AUDIO_RECORD_START_ERROR,
        AUDIO_RECORD_ERROR,
        BAD_FIRST_FRAME_TIME
    }

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void report(LogErrorType type, Object... details) {
        Logger.e(TAG, "uid:" + userId + " " + type + " " + Arrays.toString(details) + " (" + LogContext.describe() + ")");
    }

    /** Keeps the description of a connection's session description with the log. */
    public void report(BigInteger peerId, String sdpDescription) {
        Logger.i(TAG, "uid:" + userId + " peer:" + peerId + " sdp:" + sdpDescription);
    }
}
