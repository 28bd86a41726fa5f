/*
 * Runs when a remote user's video stalls. It logs the uid and user, then reports the uid and the
 * user's figureId to the room's downward handler if one is set.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser

internal class VideoStuckAction(private val uid: Long,
    private val remoteUser: RemoteRtcUser,
    private val room: DHRTCVideoCallRoomImpl
    ): () -> Unit {
    override fun invoke() {
        DigitalRuntime.log("DigitalHumanVideoCall", "onVideoStuck 视频卡顿回调: $uid - removeUser：$remoteUser")
        room.downwardEventHandler?.onVideoStuck(uid, remoteUser.figureId)
    }
}
