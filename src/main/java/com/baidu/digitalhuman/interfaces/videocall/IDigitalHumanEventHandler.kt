/*
 * Lists the room events an app can receive: first frames, reply progress, interrupts, video stalls
 * and errors, most tagged with an optional agentId. Every method has an empty default body, so a
 * handler overrides only the events it needs.
 */
package com.baidu.digitalhuman.interfaces.videocall

import com.baidu.digitalhuman.interfaces.DHConstants

interface IDigitalHumanEventHandler {

    /**
     * 首帧渲染回调
     */
    fun onFirstFrame(agentId: String)  {}


    /**
     * Unlike onFirstFrame above, this callback carries no agentId, so it is not tied to a
     * particular digital human.
     */
    fun onLocalCameraFirstFrame(){}

    /**
     * 打断其他用户通知回调
     */
    fun onInterrupt(requestId: String, agentId: String? = null) {}


    /**
     * 加入房间回调
     */
    fun onJoinRoom(roomName: String) {}

    /**
     * 友好播报，数字人说了xxx
     */
    fun onReplyStart(requestId: String, agentId: String? = null){}

    /**
     * 完整一轮的数字人说话结束回调
     */
    fun onReplyFinish(requestId: String, agentId: String? = null){}

    /**
     * 监听语音声音播放的时间
     * @param updateTime 毫秒
     */
    fun onReplyTime(requestId: String, updateTime: Long, agentId: String? = null){}

    /**
     * 视频卡顿回调
     */
    fun onVideoStuck(stuckDuration: Long, agentId: String? = null){}

    /**
     * 错误回调
     */
    fun onError(errorType: DHConstants.ErrorType, errorCode: String, errorMsg: String? = null,
        subErrorType: DHConstants.SubErrorType? = null, subErrorCode: String? = null,
        fatalError: Boolean = true, errorAgentId: String? = null){}
}
