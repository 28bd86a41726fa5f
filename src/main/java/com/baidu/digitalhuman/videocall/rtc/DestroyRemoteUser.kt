/*
 * Reusable function object that calls destroy on each remote user it receives.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser

internal object DestroyRemoteUser : (RemoteRtcUser) -> Unit {
    override fun invoke(it: RemoteRtcUser) = it.destroy()
}
