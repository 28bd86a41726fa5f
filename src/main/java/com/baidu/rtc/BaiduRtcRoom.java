package com.baidu.rtc;

import com.baidu.rtc.base.log.Logger;

/**
 * The RTC SDK's room entry point; only its static verbose switch is used, over the SDK logger's level.
 */
public abstract class BaiduRtcRoom {

    /**
     * Verbose lets debug messages through; otherwise the logger keeps its default level, info.
     */
    public static void setVerbose(boolean verbose) {
        Logger.setLogLevel(verbose ? Logger.LogLevel.LOG_LEVEL_DEBUG : Logger.LogLevel.LOG_LEVEL_INFO);
    }
}
