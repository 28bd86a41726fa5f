/*
 * Tracks one playback session for reporting: launch timing until the first frame, then periodic
 * watch-time reports, plus error, answer delay and stutter events. setup must come first to create
 * the launch tracker. firstFrameReport ends the launch phase and starts a repeating timer on the
 * main looper, and release closes the session with a final duration report.
 */
package com.baidu.digitalhuman.videocall.utils

import android.os.Handler
import android.os.Looper
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult

internal class DigitalHumanReport {


    /**
     * 启动耗时上报
     */
    private var launchReport: DigitalHumanLaunchReport? = null


    private var roomInfo: DHCloudRoomResult? = null

    /**
     * 渲染成功标记
     */
    private var playSuccess: Boolean = false

    /**
     * 上次时长上报时间
     */
    private var lastReportTime: Long = 0

    private var agentId: String? = null

    /**
     * Before playback succeeds, positive durations are dropped, so a release without a first frame
     * sends no watch time.
     */
    private fun durationReport(reportType: Int, duration: Long) {
        if (!playSuccess && duration > 0) {
            return
        }
        DigitalHumanReportManager.ubcDuration(
            roomInfo,
            reportType,
            duration,
            agentId ?: this@DigitalHumanReport.roomInfo?.agentId ?: ""
        )
    }

    /**
     * Reports type 1 with the time since the previous report, then moves the mark forward so
     * consecutive reports do not overlap.
     */
    private fun reportDurationTime() {
        if (lastReportTime == 0L) return
        val currentTime = System.currentTimeMillis()
        durationReport(1, currentTime - lastReportTime)
        lastReportTime = currentTime
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val durationReportTimer = Runnable {
        reportDurationTime()
        startDurationTimer()
    }

    private fun startDurationTimer() {
        if (playSuccess) {
            // The interval is in seconds, so 30 posts the next run after 30000 ms; a missing or
            // non-positive interval disables periodic reports.
            roomInfo?.timeoutDurationReport?.takeIf { time -> time > 0 }?.let {
                mainHandler.postDelayed(durationReportTimer, it * 1000L)
            }
        } else {
            mainHandler.removeCallbacksAndMessages(null)
        }
    }

    fun setup(roomInfo: DHCloudRoomResult?) {
        this.roomInfo = roomInfo
        launchReport = DigitalHumanLaunchReport(roomInfo)
        launchReport?.setup()
    }

    fun onLogin() {
        launchReport?.onLogin()
    }

    fun videoArrived() {
        launchReport?.videoArrived()
    }

    fun firstFrameReport(agentId:String) {
        this.agentId = agentId
        launchReport?.firstFrameArrived(agentId)
        // Clearing the tracker stops release or a later fatal error from sending a launch failure
        // once the first frame has arrived.
        launchReport = null
        playSuccess = true
        lastReportTime = System.currentTimeMillis()
        startDurationTimer()
    }

    fun release() {
        val errorMsg = "用户主动退出"
        // Sends only when the first frame never arrived, recording the exit as a launch failure
        // with code 300.
        launchReport?.error(
            DHConstants.ErrorType.DIGITAL_SDK_ERROR,
            300,
            errorMsg,
            agentId = agentId ?: this.roomInfo?.agentId ?: ""
        )
        mainHandler.removeCallbacksAndMessages(null)
        val currentTime = System.currentTimeMillis()
        // Type 2 carries the time watched since the last periodic report.
        durationReport(2, currentTime - lastReportTime)
        playSuccess = false
    }

    fun error(
        errorType: DHConstants.ErrorType,
        errorCode: Int,
        errorMsg: String?,
        subErrorType: DHConstants.SubErrorType?,
        subErrorCode: Int?,
        fatalError: Boolean,
        agentId:String
    ) {
        // While the launch tracker still exists, a fatal error is also reported as a launch
        // failure; every error is sent as its own event either way.
        if (fatalError) {
            launchReport?.error(
                errorType,
                errorCode,
                errorMsg ?: "",
                subErrorType,
                subErrorCode,
                agentId
            )
        }
        DigitalHumanReportManager.ubcError(
            roomInfo,
            errorType,
            errorCode,
            subErrorCode,
            subErrorType,
            errorMsg ?: "",
            fatalError,
            agentId
        )
    }

    fun replayDelayReport(
        seiTime: Long, tZbSource: Long, tZbTTS: Long, tZbSend: Long,
        questionId: String, fatalError: Boolean = true
    ) {
        // Each delay is the gap between two stamps, or -1 if either stamp is not positive; source
        // 100, TTS 250, send 300 and SEI 400 give 300, 150 and 50.
        val seiDelay = if (tZbSource > 0 && seiTime > 0) seiTime - tZbSource else -1
        val ttsDelay = if (tZbTTS > 0 && tZbSource > 0) tZbTTS - tZbSource else -1
        val sendDelay = if (tZbSend > 0 && tZbTTS > 0) tZbSend - tZbTTS else -1
        DigitalHumanReportManager.ubcChatAnswer(
            roomInfo, seiDelay, ttsDelay, sendDelay, questionId, fatalError
        )
    }

    /**
     * 视频卡顿上报
     */
    fun videoStuckReport(stuckDuration: Long, agentId: String) {
        DigitalHumanReportManager.ubcVideoStuck(
            roomInfo,
            stuckDuration,
            agentId
        )
    }
}
