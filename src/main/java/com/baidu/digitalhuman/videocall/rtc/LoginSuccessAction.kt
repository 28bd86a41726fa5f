/*
 * Reports the joined room name downward, or an empty name without room info.
 */
package com.baidu.digitalhuman.videocall.rtc

internal class LoginSuccessAction(private val room: DHRTCVideoCallRoomImpl): () -> Unit {
    override fun invoke() {
        room.downwardEventHandler?.onJoinRoom(room.roomInfo?.roomName ?: "")
    }
}
