/*
 * Turns the microphone off only if the room's microphoneMute flag is set.
 */
package com.baidu.digitalhuman.videocall.rtc

internal class MicMuteAction(private val room: DHRTCVideoCallRoomImpl): () -> Unit {
    override fun invoke() {
        if (room.microphoneMute) {
            room.turnOffMic()
        }
    }
}
