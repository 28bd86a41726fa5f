/*
 * Runs a digital-human video call. setup creates empty container views keyed by agent id and by a
 * local-preview key, then requests room info over HTTP. When that info arrives, start checks it
 * and builds an RTC room that serves as the downward (playback) service. Depending on the upstream
 * type, the same room or an AMU service becomes the upward service; start registers callbacks on
 * both, then sets up upward before downward. Those callbacks put player and preview views into the
 * containers, forward events to the registered event handler and feed the report object, with
 * reporting moved to the main thread. Failed requests and bad responses go through fetchDataError
 * with code 107, and destroy sets a flag so that a late response releases its data instead of
 * starting.
 */
package com.baidu.digitalhuman.videocall

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult
import com.baidu.digitalhuman.interfaces.model.DHRoomInfoAndConfig
import com.baidu.digitalhuman.interfaces.model.SeiData
import com.baidu.digitalhuman.interfaces.videocall.IDHInterruptCallBack
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallDownwardService
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallUpwardService
import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanEventHandler
import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanRoom
import com.baidu.digitalhuman.net.DHHttpRequest
import com.baidu.digitalhuman.net.NetError
import com.baidu.digitalhuman.net.OnDataLoaded
import com.baidu.digitalhuman.videocall.amu.DHAmuCreator
import com.baidu.digitalhuman.videocall.rtc.DHRTCVideoCallRoomImpl
import com.baidu.digitalhuman.videocall.utils.DigitalHumanReport
import com.baidu.digitalhuman.videocall.utils.DigitalHumanReportManager

/**
 * 数字人视频通话实现类
 */
class DigitalHumanRoomImpl(
    val context: Context,
    val ak: String,
    val agentId: String,
    val businessToken: String,
    val roomToken: String? = null,
    val dialogId: String? = null,
    val backgroundUrl: String? = null,
    val startInfo: String? = null,
    val businessExt: String? = null
) : IDigitalHumanRoom {

    // 视频下行服务
    var downwardService: IDHVideoCallDownwardService? = null

    // 视频采集上行服务
    var upwardService: IDHVideoCallUpwardService? = null

    // 初始化房间参数
    private var roomInfo: DHCloudRoomResult? = null

    /**
     * Posts work to the main thread for runOnMainThread; destroy removes all of its pending
     * callbacks, so queued report and error work does not run after teardown.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 事件回调
    private var videoCallEventHandler: IDigitalHumanEventHandler? = null

    /**
     * Keys are the constructor's agentId (when non-empty) and DIGITAL_HUMAN_LOCAL. The values
     * start empty, so callers can fetch and attach them before any stream exists, and views are
     * added into them later.
     */
    private val digitalHumanViewMap: MutableMap<String, FrameLayout> by lazy {
        mutableMapOf<String, FrameLayout>()
    }

    /**
     * Set by destroy and checked only in start, so a room-info response that arrives after destroy
     * releases its data instead of building services.
     */
    private var destroyed = false

    private val digitalHumanReport: DigitalHumanReport = DigitalHumanReport()

    /**
     * The containers exist once setup returns. With an empty agentId, only the local-preview
     * container is created, and getDigitalHumanView then finds nothing.
     */
    override fun setup() {
        requestRoomInfo()
        if (!TextUtils.isEmpty(agentId)) {
            digitalHumanViewMap[agentId] = FrameLayout(context)
        }
        digitalHumanViewMap[DIGITAL_HUMAN_LOCAL] = FrameLayout(context)
    }

    /**
     * Pending main-thread work is dropped first. The views are emptied and the map is cleared, so
     * getLocalPreview and getDigitalHumanView return null afterwards.
     */
    override fun destroy() {
        DigitalRuntime.log(TAG, "release")
        mainHandler.removeCallbacksAndMessages(null)

        destroyed = true
        downwardService?.destroyDownward()
        upwardService?.destroyUpward()
        digitalHumanViewMap.forEach {
            it.value.removeAllViews()
        }
        digitalHumanViewMap.clear()
        digitalHumanReport.release()
    }

    /**
     * Returns the local container, or null before setup or after destroy. The camera preview is
     * placed inside it only after the upward onSuccess, and only when upwardVideoSwitch is true.
     */
    override fun getLocalPreview(): View? {
        val view = digitalHumanViewMap[DIGITAL_HUMAN_LOCAL]
        DigitalRuntime.log(TAG, "getLocalPreview view: $view")
        return view
    }

    /**
     * A null or empty argument falls back to the constructor's agentId, so with agentId "a1",
     * getDigitalHumanView(null) looks up "a1". An id not registered in setup yields null and an
     * error log.
     */
    override fun getDigitalHumanView(agentId: String?): View? {
        val findId =
            if (TextUtils.isEmpty(agentId)) {
                this.agentId
            } else {
                agentId
            }
        val view = digitalHumanViewMap[findId]
        DigitalRuntime.log(TAG, "getDigitalHumanView agentId: $agentId, findId $findId, view: $view")

        if (view == null) {
            DigitalRuntime.log(TAG, "getDigitalHumanView 出现错误，需要马上排查错误，需要马上排查错误")
        }
        return view
    }

    override fun setEventHandler(eventHandler: IDigitalHumanEventHandler) {
        DigitalRuntime.log(TAG, "setEventHandler $eventHandler")
        videoCallEventHandler = eventHandler
    }

    /**
     * The camera and mic methods return false while upwardService is null: before start has run,
     * or when the upstream type is neither RTC nor AMU.
     */
    override fun switchCamera(cameraType: IDigitalHumanRoom.CameraType): Boolean {
        return upwardService?.switchCamera(cameraType) ?: false
    }

    override fun turnOnCamera(): Boolean {
        return upwardService?.turnOnCamera() ?: false
    }

    override fun turnOffCamera(): Boolean {
        return upwardService?.turnOffCamera() ?: false
    }

    override fun turnOnMic(): Boolean {
        DigitalRuntime.log(TAG, "turnOnMic")
        return upwardService?.turnOnMic() ?: false
    }

    override fun turnOffMic(): Boolean {
        DigitalRuntime.log(TAG, "turnOffMic")
        return upwardService?.turnOffMic() ?: false
    }

    /**
     * mute and interrupt do nothing until start has created the downward service.
     */
    override fun mute(mute: Boolean) {
        DigitalRuntime.log(TAG, "mute $mute")
        downwardService?.mute(mute)
    }

    override fun interrupt(callBack: IDHInterruptCallBack?) {
        downwardService?.interrupt(callBack)
    }

    /**
     * A non-empty roomToken selects the token request, which sends only ak and businessToken.
     * Otherwise agentId, dialogId, backgroundUrl, startInfo and businessExt are sent. Both paths
     * end in start or fetchDataError.
     */
    private fun requestRoomInfo() {
        if (!TextUtils.isEmpty(roomToken)) {
            DHHttpRequest.fetchDigitalRoomInfoWithRoomToken(ak, roomToken ?: "", businessToken, object : OnDataLoaded<DHRoomInfoAndConfig> {
                override fun onDataLoaded(data: DHRoomInfoAndConfig) {
                    start(data)
                }

                override fun onError(error: NetError) {
                    fetchDataError(error)
                }
            })
        } else {
            DHHttpRequest.fetchDigitalRoomInfo(ak, agentId, dialogId, businessToken, backgroundUrl, startInfo, businessExt, object : OnDataLoaded<DHRoomInfoAndConfig> {
                override fun onDataLoaded(data: DHRoomInfoAndConfig) {
                    start(data)
                }

                override fun onError(error: NetError) {
                    fetchDataError(error)
                }
            })
        }
    }

    /**
     * Reports an error and a launch event with code 107 and the NetError's fields, using a fixed
     * message when errorMsg is null. If the request itself failed, roomInfo is still null, so both
     * launch times become 0L. Unlike dispatchError, this notifies the handler on the calling
     * thread.
     */
    private fun fetchDataError(error: NetError) {
        DigitalHumanReportManager.ubcError(
            DHCloudRoomResult(ak, businessToken, agentId),
            DHConstants.ErrorType.DIGITAL_SDK_ERROR,
            107,
            error.errno,
            error.errorType,
            error.errorMsg ?: "接口请求未知异常",
            agentId = agentId
        )
        DigitalHumanReportManager.ubcLaunch(
            roomInfo,
            requestFetchStartTime = roomInfo?.requestStartTime ?: 0L,
            requestFetchFinishTime = roomInfo?.requestFinishTime ?: 0L,
            errCode = 107,
            errorType = DHConstants.ErrorType.DIGITAL_SDK_ERROR,
            subErrCode = error.errno,
            subErrorType = error.errorType,
            errMsg = error.errorMsg ?: "接口请求未知异常",
            agentId = agentId
        )
        videoCallEventHandler?.onError(
            DHConstants.ErrorType.DIGITAL_SDK_ERROR,
            "107",
            error.errorMsg,
            error.errorType,
            error.errno.toString()
        )
    }

    private fun start(data: DHRoomInfoAndConfig) {
        if (destroyed) {
            data.releaseData()
            DigitalRuntime.log(TAG, "onDataLoaded destroyed")
            return
        }
        // A missing or failed cloudRoomData becomes a NetError. It carries the server errno (107
        // if absent) and a message made of the logId and errorMsg, for example "abc, bad token".
        if (data.cloudRoomData == null || data.cloudRoomData?.isError() == true) {
            DigitalRuntime.log(TAG, "onDataLoaded data.getCloudRoomData null 错误")
            fetchDataError(
                NetError(
                    DHConstants.SubErrorType.REQUEST_SERVER_ERROR,
                    data.cloudRoomData?.errno ?: 107,
                    "${data.cloudRoomData?.logId}, ${data.cloudRoomData?.errorMsg}"
                )
            )
            return
        }
        // roomInfo is assigned before the ASR check, so a failure there still sends the launch
        // report with the real request times.
        roomInfo = data.cloudRoomData
        // An AMU upstream cannot be built without ASR params. Failing here keeps the non-null
        // assertion on ASRParams below from throwing.
        if (data.cloudRoomData?.upstreamConf?.type == DHCloudRoomResult.UpstreamType.AMU && data.ASRParams == null) {
            DigitalRuntime.log(TAG, "onDataLoaded data.getCloudRoomData amu asr 参数错误")
            fetchDataError(
                NetError(
                    DHConstants.SubErrorType.REQUEST_SERVER_ERROR,
                    data.cloudRoomData?.errno ?: 107,
                    "${data.cloudRoomData?.logId}, ${data.cloudRoomData?.errorMsg}"
                )
            )
            return
        }
        // The report is set up before any service exists, so first-frame, stuck and error reports
        // have room data to refer to.
        digitalHumanReport.setup(roomInfo)

        // roomInfo was set from cloudRoomData after the null check above, so the assertion
        // holds here.
        val rtcRoom = DHRTCVideoCallRoomImpl(context, roomInfo!!)
        downwardService = rtcRoom
        // For RTC, the same rtcRoom object serves both directions. For AMU, the creator may return
        // null through the safe call, which leaves upwardService null, as does any other type.
        upwardService = when (roomInfo?.upstreamConf?.type) {
            DHCloudRoomResult.UpstreamType.RTC -> rtcRoom
            DHCloudRoomResult.UpstreamType.AMU -> DHAmuCreator.getAMUUpwardServiceCreator()
                ?.createAMUUpwardService(context, data.ASRParams!!)
            else -> null
        }
        // 初始化视频采集上行属性
        DigitalRuntime.log(TAG, "setup")
        // Both callbacks are registered before either setup call, so events raised during setup
        // already have a receiver.
        upwardService?.setUpwardCallback(object : IDHVideoCallUpwardService.VideoCallUpwardCallback {
            override fun onSuccess() {
                DigitalRuntime.log(TAG, "upwardService onSuccess")
                if (roomInfo?.upwardVideoSwitch() == true) {
                    addDigitalHumanView(upwardService?.getLocalPreview(), digitalHumanViewMap[DIGITAL_HUMAN_LOCAL])
                    videoCallEventHandler?.onLocalCameraFirstFrame()
                }
            }

            override fun onError(
                errorType: DHConstants.ErrorType,
                errorCode: String,
                errorMsg: String?,
                subErrorType: DHConstants.SubErrorType?,
                subErrorCode: String?,
                fatalError: Boolean
            ) {
                dispatchError(errorType, errorCode, errorMsg, subErrorType, subErrorCode, fatalError)
            }
        })
        downwardService?.setDownwardCallback(object : IDHVideoCallDownwardService.VideoCallDownwardCallback {
            // 拉流出错
            override fun onError(
                errorType: DHConstants.ErrorType,
                errorCode: String,
                errorMsg: String?,
                subErrorType: DHConstants.SubErrorType?,
                subErrorCode: String?,
                fatalError: Boolean,
                agentId: String?
            ) {
                dispatchError(errorType, errorCode, errorMsg, subErrorType, subErrorCode, fatalError, agentId)
            }

            // 远端首帧到达
            override fun onFirstFrame(agentId: String) {
                DigitalRuntime.log(TAG, "downwardService onFirstFrame $agentId")
                // Moves the player view for this agent into the container stored under the same
                // id. If that id was not registered in setup, the parent is null and
                // addDigitalHumanView only logs.
                addDigitalHumanView(downwardService?.getPlayerView(agentId), digitalHumanViewMap[agentId])
                videoCallEventHandler?.onFirstFrame(agentId)
                runOnMainThread {
                    digitalHumanReport.firstFrameReport(agentId)
                }
            }

            // 回复开始
            override fun onReplyStart(requestId: String, seiTime: Long, subData: SeiData?, agentId: String?) {
                videoCallEventHandler?.onReplyStart(requestId, agentId)
                // The reply-delay report is sent only when SEI subData is present; a missing
                // answerId is reported as an empty string.
                subData?.run {
                    digitalHumanReport.replayDelayReport(
                        seiTime,
                        tZbSource,
                        tZbTTS,
                        tZbSend,
                        captionInfo?.answerId?.toString() ?: ""
                    )
                }
            }

            // 回复时长
            override fun onReplyTime(requestId: String, updateTime: Long, agentId: String?) {
                videoCallEventHandler?.onReplyTime(requestId, updateTime, agentId)
            }

            // 回复结束
            override fun onReplyFinish(requestId: String, agentId: String?) {
                videoCallEventHandler?.onReplyFinish(requestId, agentId)
            }

            // 回复打断
            override fun onInterrupt(requestId: String, agentId: String?) {
                videoCallEventHandler?.onInterrupt(requestId, agentId)
            }

            // Video-arrived, stuck and join-room reports are all posted to the main thread,
            // because these callbacks may arrive on other threads.
            override fun onVideoArrived(agentId: String) {
                runOnMainThread {
                    digitalHumanReport.videoArrived()
                }
            }

            override fun onVideoStuck(stuckDuration: Long, agentId: String) {
                super.onVideoStuck(stuckDuration, agentId)
                DigitalRuntime.log(TAG, "downwardService onVideoStuck $stuckDuration, $agentId")
                videoCallEventHandler?.onVideoStuck(stuckDuration, agentId)
                runOnMainThread {
                    digitalHumanReport.videoStuckReport(stuckDuration, agentId)
                }
            }

            override fun onJoinRoom(roomName: String) {
                videoCallEventHandler?.onJoinRoom(roomName)
                runOnMainThread {
                    digitalHumanReport.onLogin()
                }
            }

            // Passes each playback audio frame from the downward service to the upward service, if
            // one exists.
            override fun onPlaybackAudioFrame(audioData: ByteArray, sampleRate: Int, channels: Int) {
                upwardService?.onPlaybackAudioFrame(audioData, sampleRate, channels)
            }
        })
        upwardService?.setupUpward()
        downwardService?.setupDownward()
    }

    /**
     * The whole body runs on the main thread. Codes are parsed as Int, with 0 when not numeric:
     * "2001" gives 2001, "E12" gives 0. The reported agent id falls back to roomInfo's agentId,
     * then to "".
     */
    private fun dispatchError(
        errorType: DHConstants.ErrorType,
        errorCode: String,
        errorMsg: String? = null,
        subErrorType: DHConstants.SubErrorType? = null,
        subErrorCode: String? = null,
        fatalError: Boolean = true,
        errorAgentId: String? = null
    ) {
        runOnMainThread {
            DigitalRuntime.log(
                TAG,
                "dispatchError: $errorType, $errorCode, $errorMsg, $subErrorType, $subErrorCode, $fatalError"
            )
            videoCallEventHandler?.onError(
                errorType,
                errorCode,
                errorMsg,
                subErrorType,
                subErrorCode,
                fatalError,
                errorAgentId
            )
            digitalHumanReport.error(
                errorType,
                errorCode.toIntOrNull() ?: 0,
                errorMsg,
                subErrorType,
                subErrorCode?.toIntOrNull() ?: 0,
                fatalError,
                errorAgentId ?: roomInfo?.agentId ?: ""
            )
        }
    }

    /**
     * Runs inline when already on the main looper's thread, otherwise posts to mainHandler. Posted
     * blocks are discarded if destroy runs first.
     */
    private fun runOnMainThread(run: () -> Unit) {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            run()
        } else {
            mainHandler.post {
                run()
            }
        }
    }

    /**
     * Does nothing but log when either view is null, when the child is already in this parent, or
     * when child and parent are the same view. Otherwise it clears the parent, detaches the child
     * from its old parent (Android's addView throws for a view that already has a parent) and adds
     * it filling the parent.
     */
    private fun addDigitalHumanView(child: View?, parent: FrameLayout?) {
        if (child != null && parent != null && child.parent != parent && child != parent) {
            parent.removeAllViews()
            (child.parent as? ViewGroup)?.removeView(child)
            parent.addView(child, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            DigitalRuntime.log(TAG, "addDigitalHumanView 非标准 视图，$parent, $child")
        }
    }

    companion object {

        private const val TAG = "DigitalHumanVideoCall"
        /**
         * Map key for the local-preview container; an agent id with this same value would share
         * that entry.
         */
        private const val DIGITAL_HUMAN_LOCAL = "digital_human_local"
    }
}
