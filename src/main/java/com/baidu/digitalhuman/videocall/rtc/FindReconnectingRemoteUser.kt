/*
 * Matches remote users that received a first frame and are waiting to reconnect.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser

internal object FindReconnectingRemoteUser : (RemoteRtcUser) -> Boolean {
    override fun invoke(it: RemoteRtcUser): Boolean = it.firstFrameReceived && it.flagWaitForReconnecting
}
