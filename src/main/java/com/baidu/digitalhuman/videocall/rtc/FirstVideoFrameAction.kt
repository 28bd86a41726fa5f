/*
 * Handles a remote user's video frame by clearing that user's reconnect and timeout-error flags.
 * It cancels the join timeout when the uid matches the room's remote uid. Setup that must happen
 * only once runs only for the first frame.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser

internal class FirstVideoFrameAction(
    private val remoteUser: RemoteRtcUser,
    private val uid: Long,
    private val room: DHRTCVideoCallRoomImpl): () -> Unit {
    override fun invoke() {
        remoteUser.flagWaitForReconnecting = false
        remoteUser.flagWaitForTimeoutError = false
        room.roomInfo?.let {
            if (uid == it.remoteUid) {
                room.mainHandler.removeCallbacks(room.joinTimeoutRunnable)
            }
        }

        // This flag guard keeps the stuck callback, the onFirstFrame event and the delayed
        // speakerphone call from repeating on later frames.
        if (!remoteUser.firstFrameReceived) {
            remoteUser.firstFrameReceived = true
            remoteUser.rtcVideoView?.setVideoStuckCallback {
                this.room.runOnMainThread(VideoStuckAction(it, remoteUser, room))
            }
            room.downwardEventHandler?.onFirstFrame(remoteUser.figureId)

            room.mainHandler.postDelayed({ enableSpeakerphone(room) }, 500L)
        }
    }

    companion object {
        fun enableSpeakerphone(room: DHRTCVideoCallRoomImpl) {
            room.setEnableSpeakerphone()
        }
    }
}
