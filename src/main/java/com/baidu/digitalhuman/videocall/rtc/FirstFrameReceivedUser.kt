/*
 * Predicate matching remote users whose first video frame has already been received.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser

internal object FirstFrameReceivedUser : (RemoteRtcUser) -> Boolean {
    override fun invoke(it: RemoteRtcUser): Boolean = it.firstFrameReceived
}
