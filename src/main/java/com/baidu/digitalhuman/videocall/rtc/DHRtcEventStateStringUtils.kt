/*
 * Maps numeric codes from the RTC error and connection-state callbacks to constant-style names,
 * used only in log lines. All codes share one flat table, so a value gets the same name whichever
 * callback it came from; for example, 501 gives ERR_CHANNEL_IO_EXCEPTION. Any unlisted code,
 * including 506, which the error handler checks, returns "unknown state!".
 */
package com.baidu.digitalhuman.videocall.rtc

object DHRtcEventStateStringUtils {
    fun getStateString(state: Int): String {
        return when (state) {
            500 -> "ERR_LOGIN_ROOM_PARAMS"
            501 -> "ERR_CHANNEL_IO_EXCEPTION"
            502 -> "ERR_CHANNEL_DISCARD_BY_REMOTE"
            503 -> "ERR_AUDIO_DEVICE_RECORD"

            1 -> "CONNECTION_STATE_DISCONNECTED"
            2 -> "CONNECTION_STATE_CONNECTING"
            3 -> "CONNECTION_STATE_CONNECTED"
            4 -> "CONNECTION_STATE_RECONNECTING"

            2109 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL9"
            2108 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL8"
            2107 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL7"
            2106 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL6"
            2105 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL5"
            2104 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL4"
            2103 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL3"
            2102 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL2"
            2101 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL1"
            2100 -> "RTC_STATE_STREAM_SLOW_LINK_LEVEL0"
            else -> "unknown state!"
        }
    }
}
