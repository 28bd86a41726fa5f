/*
 * Notifies the room's upward event handler of success, if one is set.
 */
package com.baidu.digitalhuman.videocall.rtc

internal class UpwardSuccessAction(private val room: DHRTCVideoCallRoomImpl): () -> Unit {
    override fun invoke() {
        room.upwardEventHandler?.onSuccess()
    }
}
