/*
 * Receives callbacks from the RTC engine for one video-call room, logs each one and forwards most
 * of them to the room as action objects. These go through roomImpl.runOnMainThread, so room state
 * changes happen on the main thread. Two timers are run here directly on roomImpl.mainHandler: a
 * reconnect timeout, armed when the connection drops or is reconnecting, and a local push timeout,
 * re-armed on each audio or video send-state change. SEI frames skip the main thread and go
 * straight to the matching remote user, together with roomImpl.seiEventHandler. Numeric codes are
 * turned into readable names for the log through DHRtcEventStateStringUtils.
 */
package com.baidu.digitalhuman.videocall.rtc

import android.os.Bundle
import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.videocall.remote.RemoteRtcUser
import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler
import com.baidu.rtc.nps.plugin.data.Constants
import java.nio.ByteBuffer

/**
 * Holds only a reference to the room; every state it reads or changes (roomInfo, remoteUserSet,
 * the handler, the timeout runnables, the mute and camera flags) lives on roomImpl.
 */
class DHRTCVideoCallRoomImplRtcEventHandler(
    private val roomImpl: DHRTCVideoCallRoomImpl,
) : IRtcEventHandler() {
    override fun onError(errorCode: Int, msg: String, bundle: Bundle?) {
        DigitalRuntime.log(
            "DigitalHumanVideoCall",
            "RtcEventHandler onRtcError: $errorCode: ${DHRtcEventStateStringUtils.getStateString(errorCode)}, msg: $msg, bundle: $bundle"
        )

        // Codes 501 and 506 only get an extra log line; every error code, listed or not, then
        // posts the same RtcErrorAction with its code and message.
        when (errorCode) {
            // ERR_CHANNEL_IO_EXCEPTION：登录后连接异常
            501 -> {
                DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler 登录错误：channel io exception: msg:$msg,bundle:$bundle")
            }
            // 超过最大重连次数
            506 -> {
                DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler Over max reconnection count")
            }
        }
        roomImpl.runOnMainThread(RtcErrorAction(roomImpl, errorCode, msg))
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        DigitalRuntime.log(
            "DigitalHumanVideoCall",
            "RtcEventHandler onConnectionStateChanged, state: ${DHRtcEventStateStringUtils.getStateString(state)}, reason:$reason"
        )
        // Only states 1 and 4 are acted on. The timer is armed only when roomInfo exists,
        // timeoutJoinRoom is above zero and at least one remote user has a valid uid; otherwise
        // nothing is scheduled. Example: timeoutJoinRoom = 10 posts rtcReconnectTimeoutRunnable
        // after 10000 ms.
        when (state) {
            // CONNECTION_STATE_DISCONNECTED 或 CONNECTION_STATE_RECONNECTING
            1, 4 -> {
                DigitalRuntime.log(
                    "DigitalHumanVideoCall", "RtcEventHandler Reconnecting.. reason:$reason" +
                            ", firstFrameReceived: ${roomImpl.mainRemoteRtcUser?.firstFrameReceived ?: false}" +
                            ", roomInfo?.timeoutJoinRoom: ${roomImpl.roomInfo?.timeoutJoinRoom}"
                )

                // 把所有需要重连的用户标记为等待重连 flagWaitForReconnecting
                roomImpl.roomInfo?.timeoutJoinRoom?.takeIf { it > 0 }?.let { timeoutSecond ->
                    roomImpl.remoteUserSet.filterByCondition { it.hasValidUid }.takeIf { it.isNotEmpty() }?.apply {
                        // 重连超时后清除用户数据
                        roomImpl.mainHandler.removeCallbacks(roomImpl.rtcReconnectTimeoutRunnable)
                        // Removing the runnable first means repeated disconnect or reconnect
                        // events restart the countdown instead of stacking runnables, so each new
                        // event pushes the deadline back.
                        roomImpl.mainHandler.postDelayed(roomImpl.rtcReconnectTimeoutRunnable, timeoutSecond * 1000L)
                        forEach {
                            // Only the users that passed the valid-uid filter are flagged; users
                            // without a valid uid keep their current flag.
                            it.flagWaitForReconnecting = true
                        }
                    }
                }
            }
        }
    }

    /**
     * roomId, uid and elapsed are only logged; LoginSuccessAction receives just the room.
     */
    override fun onLoginSuccess(roomId: Long, uid: Long, elapsed: Int) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onLoginSuccess, roomId:$roomId, uid: $uid, elapsed: $elapsed")

        roomImpl.runOnMainThread(LoginSuccessAction(roomImpl))
    }

    override fun onNetworkChanged(available: Boolean) {
        // 网络变化时，切到主线程处理
        roomImpl.runOnMainThread(NetworkChangedCallback(roomImpl, available))
    }

    override fun onRoomDataMessage(msg: ByteBuffer?) {
    }

    override fun onUserMessage(id: Long, msg: String) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onUserMessage id: $id msg: $msg")
    }

    override fun onRemoteUserJoinRoom(uid: Long, name: String) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onRemoteUserJoinRoom uid:$uid,name:$name")
        roomImpl.runOnMainThread(RemoteUserJoinRoomCallback(roomImpl, uid, this))
    }

    override fun onRemoteUserLeaveRoom(uid: Long, name: String) {
        // timeoutRemoteLeave is only read for the log here; the leave itself is handled by
        // RemoteUserLeaveRoomCallback.
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onRemoteUserLeaveRoom uid:$uid, name:$name，超时时间: " + roomImpl.roomInfo?.timeoutRemoteLeave)
        roomImpl.runOnMainThread(RemoteUserLeaveRoomCallback(roomImpl, uid, this))
    }

    /**
     * Audio availability is only logged and changes no room state.
     */
    override fun onRemoteUserAudioAvailable(uid: Long, name: String?, available: Boolean) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onRemoteUserAudioAvailable, uid:$uid, available:$available")
    }

    override fun onRemoteUserVideoAvailable(uid: Long, name: String?, available: Boolean) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onRemoteUserVideoAvailable, uid:$uid, available:$available")

        roomImpl.runOnMainThread(RemoteUserVideoAvailableCallback(roomImpl, uid))
    }

    override fun onRoomDisbanded(roomId: Long) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onDisbandRoom: ${roomImpl.roomInfo?.roomName}")

        roomImpl.runOnMainThread(RoomDisbandedCallback(roomImpl))
    }

    /**
     * A frame from the current call uid counts as upward success and stops here; uid 0 never
     * matches, even if currentVideoCallRtcUid is 0. Any other uid must be in remoteUserSet with a
     * valid uid to post FirstVideoFrameAction; if not, the frame is logged and dropped.
     */
    override fun onFirstVideoFrame(uid: Long, width: Int, height: Int) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onFirstVideoFrame, uid:$uid, width:$width,height:$height")

        // 如果是数字人 MainRemoteRtcUser 的第一帧
        if (0L != uid && uid == roomImpl.roomInfo?.currentVideoCallRtcUid) {
            roomImpl.runOnMainThread(UpwardSuccessAction(roomImpl))
            return
        }

        // 如果是下行 RemoteUser 的第一帧
        roomImpl.remoteUserSet.findByUid(uid)?.takeIf { it.hasValidUid }?.let {
            roomImpl.runOnMainThread(FirstVideoFrameAction(it, uid, roomImpl))
        } ?: run {
            DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onFirstVideoFrame, uid:$uid, Returns: UID absent from remoteUserSet")
        }
    }

    override fun onRecvSEI(uid: Long, sei: ByteArray?) {
        // Runs on the callback thread. Only a known remote user with a valid uid receives the SEI,
        // with intervalReplyTime from roomInfo, or 200 when roomInfo or that value is null.
        roomImpl.remoteUserSet.findByUid(uid)?.takeIf { it.hasValidUid }?.let {
            it.onSeiMessage(
                sei,
                roomImpl.roomInfo?.intervalReplyTime ?: 200,
                roomImpl.seiEventHandler
            )
        }
    }

    override fun onUserKickOff(uid: Long) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onUserKickOff kick off: $uid， currentUid: ${roomImpl.roomInfo?.currentVideoCallRtcUid}")

        // Only a kick-off of the current call uid is handled. Kick-offs of other users, and uid 0,
        // are only logged.
        if (0L != uid && uid == roomImpl.roomInfo?.currentVideoCallRtcUid) {
            roomImpl.runOnMainThread(UserKickOffCallback(roomImpl))
        }
    }

    override fun onMediaStateChanged(direction: Boolean, state: Int) {
        super.onMediaStateChanged(direction, state)
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onMediaStateChanged, uplink: $direction, state: $state, microphoneMute: ${roomImpl.microphoneMute}")
        // 上行媒体状态为 3 且麦克风已静音时，重新设置麦克风的静音状态
        if (direction && state == 3 && roomImpl.microphoneMute) {
            roomImpl.runOnMainThread(MicMuteAction(roomImpl))
        }
    }

    override fun onSendMediaState(mediaType: Int, state: Int) {
        super.onSendMediaState(mediaType, state)
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onSendMediaState, type: $mediaType, state: $state, microphoneMute: ${roomImpl.microphoneMute}, currentCameraOpen: ${roomImpl.currentCameraOpen}")
        // 音频(2)或视频(1)推流状态变化时，重新计算本地推流超时
        if (mediaType == 2 || mediaType == 1) {
            // Every audio or video send-state change clears the pending push timeout first. It
            // stays cleared unless the checks below pass, so muting the mic or closing the camera
            // stops a countdown already running.
            roomImpl.mainHandler.removeCallbacks(roomImpl.rtcLocalPushTimeoutRunnable)

            // 麦克风静音时的音频、摄像头关闭时的视频不计算推流超时
            if (!(mediaType == 2 && roomImpl.microphoneMute) && !(mediaType == 1 && !roomImpl.currentCameraOpen)) {
                // State 1 leaves the timer cleared. Any other state re-arms it for timeoutPublish
                // seconds when that value is above zero; for example, timeoutPublish = 5 posts
                // rtcLocalPushTimeoutRunnable after 5000 ms. Audio and video share one runnable,
                // so the latest qualifying event sets the deadline.
                if (state != 1) {
                    roomImpl.roomInfo?.timeoutPublish?.takeIf { it > 0 }?.let {
                        roomImpl.mainHandler.postDelayed(roomImpl.rtcLocalPushTimeoutRunnable, it * 1000L)
                    }
                }
            }
        }
    }

    /**
     * Stream changes are only logged; the streams list is not read.
     */
    override fun onStreamChangedState(uid: Long, name: String?, state: Int, streams: ArrayList<Constants.RtcStream>?) {
        DigitalRuntime.log("DigitalHumanVideoCall", "RtcEventHandler onStreamChangedState uid:$uid,name:$name, opt:$state")
    }

}
