/*
 * Arms or cancels the room's net-error timeout when network availability changes, on the room's
 * main handler: loss restarts netErrorTimeoutRunnable if timeoutCurrentNetError is positive, and
 * recovery only cancels it.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime

internal class NetworkChangedCallback(
    private val roomImpl: DHRTCVideoCallRoomImpl, 
    private val isAvailable: Boolean
) : () -> Unit {
  override fun invoke() {
    DigitalRuntime.log(
        "DigitalHumanVideoCall",
        "RtcEventHandler onNetworkChanged isAvailable: $isAvailable，超时时间：" +
            roomImpl.roomInfo?.timeoutCurrentNetError,
    )
    if (!isAvailable) {
      DigitalRuntime.log("DigitalHumanVideoCall", "当前无网络连接，恢复网络后自动重连")
      // Removing first keeps at most one pending timeout, so repeated loss events restart the
      // countdown instead of stacking runnables.
      roomImpl.mainHandler.removeCallbacks(roomImpl.netErrorTimeoutRunnable)
      roomImpl.roomInfo?.timeoutCurrentNetError?.let { timeoutCurrentNetError ->
        if (timeoutCurrentNetError > 0) {
          // The timeout is in seconds, so 30 posts the runnable 30000 ms later; a null or
          // non-positive value leaves no timeout armed.
          roomImpl.mainHandler.postDelayed(
              roomImpl.netErrorTimeoutRunnable, 
              timeoutCurrentNetError * 1000L,
          )
        }
      }
    } else {
      DigitalRuntime.log("DigitalHumanVideoCall", "网络连接可用")
      roomImpl.mainHandler.removeCallbacks(roomImpl.netErrorTimeoutRunnable)
    }
  }
}
