/*
 * Reports that the room was disbanded as an SDK error with code 202, through the room's shared
 * dispatchError path.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.interfaces.DHConstants

internal class RoomDisbandedCallback(
    private val roomImpl: DHRTCVideoCallRoomImpl,
) : () -> Unit {
  override fun invoke() {
    roomImpl.dispatchError(
        DHConstants.ErrorType.DIGITAL_SDK_ERROR,
        "202",
        "当前房间已解散",
    )
  }
}
