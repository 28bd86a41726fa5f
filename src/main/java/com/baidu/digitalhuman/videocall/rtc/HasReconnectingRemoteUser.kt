/*
 * Same test as FindReconnectingRemoteUser: a first frame was received and reconnection is pending.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser

internal object HasReconnectingRemoteUser : (RemoteRtcUser) -> Boolean {
    override fun invoke(it: RemoteRtcUser): Boolean = it.firstFrameReceived && it.flagWaitForReconnecting
}
