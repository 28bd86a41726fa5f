/*
 * Forwards a remote video-available event to the downward handler as the user's figureId, and
 * silently ignores unknown or invalid uids.
 */
package com.baidu.digitalhuman.videocall.rtc

internal class RemoteUserVideoAvailableCallback(
    private val roomImpl: DHRTCVideoCallRoomImpl,
    private val uid: Long,
) : () -> Unit {
  override fun invoke() {
    roomImpl.remoteUserSet.findByUid(uid)?.takeIf { it.hasValidUid }?.let { remoteUser ->
      roomImpl.downwardEventHandler?.onVideoArrived(remoteUser.figureId)
    }
  }
}
