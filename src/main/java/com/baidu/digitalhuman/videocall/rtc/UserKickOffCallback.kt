/*
 * Reports that the local user was kicked from the room as an SDK error with code 201, via
 * dispatchError.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.interfaces.DHConstants

internal class UserKickOffCallback(
    private val roomImpl: DHRTCVideoCallRoomImpl,
) : () -> Unit {
  override fun invoke() {
    roomImpl.dispatchError(
        DHConstants.ErrorType.DIGITAL_SDK_ERROR,
        "201",
        "当前用户被踢出房间",
    )
  }
}
