/*
 * Forwards an integer error and its message to the room's dispatchError as RTC_SDK_ERROR, with the
 * code converted to a string, e.g. 400 becomes "400".
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.interfaces.DHConstants

internal class RtcErrorAction(
    private val room: DHRTCVideoCallRoomImpl,
    private val error: Int,
    private val msg: String?): () -> Unit {
    override fun invoke() {
        // the remaining parameters keep their defaults
        room.dispatchError(
            DHConstants.ErrorType.RTC_SDK_ERROR,
            error.toString(),
            msg
        )
    }
}
