package com.baidu.digitalhuman.interfaces.videocall

import android.view.View
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.SeiData

/**
 * getPlayerView requires a non-null agentId, so with several agents each view is fetched by its
 * own ID.
 */
interface IDHVideoCallDownwardService {

    /**
     * 设置下行链路的回调
     * @param callback 包含所有下行事件的回调接口
     */
    fun setDownwardCallback(callback: VideoCallDownwardCallback?)


    /**
     * 初始化下行链路模块
     */
    fun setupDownward()

    /**
     * 销毁下行链路模块
     * 释放数字人视频流订阅相关资源
     */
    fun destroyDownward()

    /**
     * 获取指定数字人的视频播放视图
     * @param agentId 数字人ID
     * @return 数字人视频播放视图
     */
    fun getPlayerView(agentId:String):View?

    /**
     * 静音三方声音
     * @param mute true(静音)，false(取消静音)
     */
    fun mute(mute: Boolean)

    /**
     * 打断数字人说话
     * @param callBack 打断回调
     */
    fun interrupt(callBack: IDHInterruptCallBack? = null)



    /**
     * onPlaybackAudioFrame, onFirstFrame and onError have no default body, so every implementer
     * must provide them; all other events default to doing nothing.
     */
    interface VideoCallDownwardCallback {

        // Raw audio handed over for playback; sample and channel describe the frame and are passed
        // through as received.
        fun onPlaybackAudioFrame(audioData: ByteArray, sample: Int, channel: Int)

        /**
         * 加入房间回调
         * @param roomName 房间名称
         */
        fun onJoinRoom(roomName: String) {}

        fun onRemoteUserJoinRoom(agentId:String){}

        fun onRemoteUserLeaveRoom(agentId:String){}

        fun onVideoArrived(agentId:String){}

        /**
         * 友好播报，数字人说了xxx
         *
         * @param agentId (多数字人时使用)
         */
        fun onReplyStart(requestId: String, seiTime: Long, subData: SeiData?, agentId: String? = null) {}


        /**
         * 完整一轮的数字人说话结束回调
         *
         * @param agentId (多数字人时使用)
         */
        fun onReplyFinish(requestId: String, agentId: String? = null) {}


        /**
         * 监听语音声音播放的时间
         *
         * @param requestId
         * @param updateTime 播报过了数字人的时间，requestId 精度到秒 ,毫秒
         * @param agentId 该参数为 (多数字人时使用)
         */
        fun onReplyTime(requestId: String, updateTime: Long, agentId: String? = null) {}

        /**
         * 打断其他用户通知
         *
         * @param requestId 请求ID
         */
        fun onInterrupt(requestId: String, agentId: String? = null) {}

        /**
         * 首帧渲染回调
         * @param agentId 数字人ID
         */
        fun onFirstFrame(agentId: String)


        /**
         * 视频卡顿回调
         *
         * @param stuckDuration 卡顿时长
         * @param agentId 数字人ID
         */
        fun onVideoStuck(stuckDuration: Long, agentId: String) {}

        // fatalError has no default here, unlike the upward callback, so every caller must pass
        // it. Because it follows parameters that have defaults, callers that skip those optional
        // parameters must pass fatalError by name.
        fun onError(
            errorType: DHConstants.ErrorType,
            errorCode: String,
            errorMsg: String? = null,
            subErrorType: DHConstants.SubErrorType? = null,
            subErrorCode: String? = null,
            fatalError: Boolean,
            errorAgentId: String? = null
        )
    }
}
