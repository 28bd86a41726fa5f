/*
 * Handles one heartbeat request's result. A successful response normally schedules the next
 * heartbeat by calling room.heartbeat again. A room status of -1 dispatches error 211 instead, and
 * the loop ends there. A network error also calls heartbeat again, so failed requests do not stop
 * the loop.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHHeartbeatResult
import com.baidu.digitalhuman.net.NetError
import com.baidu.digitalhuman.net.OnDataLoaded

class HeartbeatCallback(private val heartbeatInfo: String,
                                 private val room: DHRTCVideoCallRoomImpl
                                 ): OnDataLoaded<DHHeartbeatResult> {
    override fun onDataLoaded(data: DHHeartbeatResult) {
        DigitalRuntime.log("DigitalHumanVideoCall", "HeartbeatResult: $heartbeatInfo, roomName ${room.roomInfo?.roomName}, result: ${data.roomStatus}")
        // When either room info or the RTC room is null, this returns before any heartbeat or
        // error, so no further heartbeat is scheduled.
        if (room.roomInfo == null || room.baiduRtcRoom == null) {
            return
        }

        if (data.roomStatus == -1) {
            // the remaining parameters keep their defaults
            room.dispatchError(
                DHConstants.ErrorType.DIGITAL_SDK_ERROR,
                "211",
                "心跳接口返回房间状态异常",
                subErrorCode = data.roomStatus
            )
        } else {
            room.heartbeat()
        }
    }

    override fun onError(error: NetError) {
        room.heartbeat()
        DigitalRuntime.log("DigitalHumanVideoCall", "HeartbeatResult: $heartbeatInfo, roomName ${room.roomInfo?.roomName}, error: ${error.errorType}, ${error.errno}, ${error.errorMsg}")
    }
}
