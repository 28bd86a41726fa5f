package com.baidu.digitalhuman.sei

import com.baidu.digitalhuman.interfaces.model.SeiData
import com.baidu.digitalhuman.interfaces.videocall.IDHInterruptCallBack

/**
 * 数字人视频通话——Sei消息解析
 */
interface IDHSeiHelper {
    /**
     * 通话过程中"服务器提供"的回调事件
     */
    interface SeiEventHandler {
        /**
         * 服务器回复的时间
         *
         * @param requestId 本次回复的唯一Id
         * @param updateTime 服务器回复的时间
         * @param agentId 唯一Id，用于识别不同的数字人(对应的figureId)
         */
        fun onReplyTime(requestId: String, updateTime: Long, agentId: String? = null)

        /**
         * 数字人开始说话
         *
         * @param requestId 本次回复的唯一id
         * @param seiTime 预计开始播放时间
         * @param subData SEI中携带的附加数据
         * @param agentId 唯一Id，用于识别不同的数字人(对应的figureId)
         */
        fun onReplyStart(requestId: String, seiTime: Long, subData: SeiData? = null, agentId: String? = null)

        /**
         * 数字人停止说话
         *
         * @param requestId 表示本次回复的唯一Id
         * @param agentId 唯一Id，用于识别不同的数字人(对应的figureId)
         */
        fun onReplyFinish(requestId: String, agentId: String? = null)

        /**
         * 数字人当前回复已打断
         *
         * @param requestId 表示本次回复的唯一Id
         * @param agentId 唯一Id，用于识别不同的数字人(对应的figureId)
         */
        fun onInterrupt(requestId: String, agentId: String? = null) {}
    }

    /**
     * 是否数字人说话中
     */
    fun isDigitalHumanSpeaking(): Boolean

    /**
     * 主动打断数字人说话
     *
     * @param ak 数实应用申请的AK
     */
    fun interrupt(ak: String, roomName: String, businessToken: String, callBack: IDHInterruptCallBack?)

    /**
     * SEI消息到达
     *
     * 在这里解析SEI消息
     *
     * @param agentId 唯一Id，用于识别不同的数字人(对应的figureId)
     * @param seiData 当前SEI消息
     * @param seiEventHandler 通话过程中"服务器提供"的回调事件
     * @param intervalReplyTime SEI发送间隔，服务端没有就传0
     */
    fun onSeiReceived(agentId: String, seiData: ByteArray?, intervalReplyTime: Int = 0,
                      seiEventHandler: SeiEventHandler?)
}
