package com.baidu.rtc.nps.plugin.impl;

import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry;

/**
 * Hands out the RTC room the digital-human room joins.
 */
public class IRtcPluginManager {

    private static final IRtcPluginManager INSTANCE = new IRtcPluginManager();

    public static IRtcPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The RTC room client is not in the build yet, so no room can be made: this throws until it
     * is. Callers that need a room meanwhile supply their own IRtcRoomEntry through
     * DHRtcInit.initRtcCreator.
     */
    public IRtcRoomEntry createRtcRoom() {
        throw new UnsupportedOperationException("RTC room client not available in this build");
    }
}
