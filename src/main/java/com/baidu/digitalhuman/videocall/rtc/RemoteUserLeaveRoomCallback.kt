/*
 * Handles a remote user leaving by notifying the downward handler and, when timeoutRemoteLeave is
 * positive, marking the user as awaiting reconnection and restarting the shared leave timeout.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime

internal class RemoteUserLeaveRoomCallback(
    private val roomImpl: DHRTCVideoCallRoomImpl,
    private val uid: Long,
    private val rtcEventHandler: DHRTCVideoCallRoomImplRtcEventHandler,
) : () -> Unit {
  override fun invoke() {
    // 查找当前 uid 对应的 RemoteRtcUser
    roomImpl.remoteUserSet.findByUid(uid)?.takeIf { it.hasValidUid }?.let { target ->
      roomImpl.roomInfo?.timeoutRemoteLeave?.let { second ->
        if (second > 0) {
          // 标记等待重连
          target.flagWaitForReconnecting = true
          // One shared runnable serves every remote user, so a later departure restarts the
          // countdown; for example, 10 seconds posts it 10000 ms out.
          roomImpl.mainHandler.removeCallbacks(roomImpl.remoteUserLeaveTimeoutRunnable)
          roomImpl.mainHandler.postDelayed(
              roomImpl.remoteUserLeaveTimeoutRunnable,
              second * 1000L,
          )
        }

        // This runs even for a zero or negative timeout, but not when roomInfo or
        // timeoutRemoteLeave is null.
        roomImpl.downwardEventHandler?.onRemoteUserLeaveRoom(target.figureId)
      }
    }
        ?: DigitalRuntime.log(
            "DigitalHumanVideoCall",
            "RtcEventHandler onRemoteUserLeaveRoom 在本地集合中找不到有效 uid:$uid, 返回",
        )
  }
}
