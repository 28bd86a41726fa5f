/*
 * Predicate that selects remote users for which isSpeaking returns true.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser

internal object IsSpeakingUser : (RemoteRtcUser) -> Boolean {
    override fun invoke(it: RemoteRtcUser): Boolean = it.isSpeaking()
}
