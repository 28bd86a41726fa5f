/*
 * Measures launch latency for one session and sends it as a launch report. Callers stamp the clock
 * in order through setup, onLogin, videoArrived and then firstFrameArrived. The last call, or
 * error if launch fails first, turns the stamps into stage durations.
 */
package com.baidu.digitalhuman.videocall.utils

import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult

internal class DigitalHumanLaunchReport(val roomInfo: DHCloudRoomResult?) {

    /**
     * 开始请求登录时间
     */
    private var requestLoginTime: Long = 0

    /**
     * login成功时间
     */
    private var loginSuccessTime: Long = 0

    /**
     * 媒体流开始到达时间
     */
    private var remoteVideoArrivedTime: Long = 0

    /**
     * 播放首帧画面时间
     */
    private var remoteVideoFirstFrameTime: Long = 0

    /**
     * 两个时间点之间的间隔，无效时返回 -1
     */
    private fun getDuration(startTime: Long, endTime: Long): Long {
        // A stamp of 0 means that stage never happened, so an unset stamp or an end before the
        // start yields -1; login at 1000 and success at 1300 gives 300.
        return when {
            startTime > 0 && endTime > 0 -> {
                val duration = endTime - startTime
                if (duration < 0) -1 else duration
            }

            else -> -1
        }
    }

    fun setup() {
        requestLoginTime = System.currentTimeMillis()
    }

    fun onLogin() {
        loginSuccessTime = System.currentTimeMillis()
    }

    fun videoArrived() {
        remoteVideoArrivedTime = System.currentTimeMillis()
    }

    fun firstFrameArrived(agentId: String) {
        remoteVideoFirstFrameTime = System.currentTimeMillis()
        // Sends the total from login request to first frame, the three stage durations, and the
        // room request start and finish times, which are 0 without room info.
        DigitalHumanReportManager.ubcLaunch(
            roomInfo,
            getDuration(requestLoginTime, remoteVideoFirstFrameTime),
            roomInfo?.requestStartTime ?: 0,
            roomInfo?.requestFinishTime ?: 0,
            requestLoginTime,
            getDuration(requestLoginTime, loginSuccessTime),
            getDuration(loginSuccessTime, remoteVideoArrivedTime),
            getDuration(remoteVideoArrivedTime, remoteVideoFirstFrameTime),
            agentId = agentId
        )
    }

    fun error(
        errorType: DHConstants.ErrorType,
        errorCode: Int,
        errorMsg: String? = null,
        subErrorType: DHConstants.SubErrorType? = null,
        subErrorCode: Int? = 0,
        agentId: String
    ) {
        // Uses the same durations as a success, with -1 for stages not yet reached; a failure
        // before the first frame therefore always has a total of -1, and a null sub code is sent
        // as 0.
        DigitalHumanReportManager.ubcLaunch(
            roomInfo,
            getDuration(requestLoginTime, remoteVideoFirstFrameTime),
            roomInfo?.requestStartTime ?: 0,
            roomInfo?.requestFinishTime ?: 0,
            requestLoginTime,
            getDuration(requestLoginTime, loginSuccessTime),
            getDuration(loginSuccessTime, remoteVideoArrivedTime),
            getDuration(remoteVideoArrivedTime, remoteVideoFirstFrameTime),
            errorCode,
            errorType,
            subErrorCode ?: 0,
            subErrorType,
            errorMsg,
            agentId
        )
    }
}
