package com.baidu.rtc.nps.plugin.impl;

import com.baidu.rtc.BaiduRtcRoomClient;
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry;

/**
 * Hands out the RTC room the digital-human room joins.
 */
public class IRtcPluginManager {

    private static final IRtcPluginManager INSTANCE = new IRtcPluginManager();

    public static IRtcPluginManager getInstance() {
        return INSTANCE;
    }

    /** A new room client; each digital-human room joins through its own. */
    public IRtcRoomEntry createRtcRoom() {
        return new BaiduRtcRoomClient();
    }
}
