/*
 * Handles a remote user rejoining: for a known entry it clears the reconnect-wait flag, reattaches
 * its stored video view to the RTC room and notifies the downward handler, otherwise it only logs.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime

internal class RemoteUserJoinRoomCallback(
    private val roomImpl: DHRTCVideoCallRoomImpl,
    private val uid: Long,
    private val rtcEventHandler: DHRTCVideoCallRoomImplRtcEventHandler,
) : () -> Unit {
  override fun invoke() {
    // The takeIf makes an entry with an invalid uid behave like a missing one, so it falls through
    // to the log.
    roomImpl.remoteUserSet.findByUid(uid)?.takeIf { it.hasValidUid }?.let { remoteUser ->
      // 用户已重新加入，清除等待重连标记
      remoteUser.flagWaitForReconnecting = false
      remoteUser.rtcVideoView?.let {
        roomImpl.baiduRtcRoom?.setRemoteDisplay(it, uid)
      }
      roomImpl.downwardEventHandler?.onRemoteUserJoinRoom(remoteUser.figureId)
    }
        ?: DigitalRuntime.log(
            "DigitalHumanVideoCall",
            "RtcEventHandler onRemoteUserJoinRoom uid:$uid, Returns: UID absent from remoteUserSet",
        )
  }
}
