/*
 * Holds one process-wide room-creation helper and passes room creation on to it. Until
 * initRtcCreator has been called, createRtcRoom does nothing and never invokes the callback. A
 * later call replaces the helper.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry

object DHRtcInit {

    private var rtcRoomCreateHelper: RtcRoomCreateHelper? = null

    fun createRtcRoom(callback: RtcRoomCreateCallback) {
        rtcRoomCreateHelper?.createRtcRoom(callback)
    }

    fun initRtcCreator(rtcRoomCreateHelper: RtcRoomCreateHelper) {
        this.rtcRoomCreateHelper = rtcRoomCreateHelper
    }

    interface RtcRoomCreateCallback {
        fun onSuccess(rtcRoom: IRtcRoomEntry)
        /**
         * errorCode is a String here, unlike the Int codes of the RTC event callbacks.
         */
        fun onError(errorCode: String, errorMessage: String)
    }

    interface RtcRoomCreateHelper {
        fun createRtcRoom(callback: RtcRoomCreateCallback)
    }
}
