/*
 * Relays the SEI reply lifecycle events for a room to roomImpl.downwardEventHandler, logging each
 * one first and passing every argument through unchanged. When downwardEventHandler is null, the
 * events are logged and otherwise dropped. No state is kept here, so the events reach the
 * downstream handler in the same order they arrive.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.model.SeiData
import com.baidu.digitalhuman.sei.IDHSeiHelper

class DHRTCVideoCallRoomImplSeiEventHandler(
    private val roomImpl: DHRTCVideoCallRoomImpl,
) : IDHSeiHelper.SeiEventHandler {
    /**
     * A null seiData or agentId is passed on as null, not replaced.
     */
    override fun onReplyStart(requestId: String, seiTime: Long, seiData: SeiData?,agentId:String?) {
        DigitalRuntime.log("DigitalHumanVideoCall", "seiEventHandler 回答开始 $requestId")

        roomImpl.downwardEventHandler?.onReplyStart(requestId, seiTime, seiData,agentId)
    }

    override fun onInterrupt(requestId: String, agentId:String?) {
        DigitalRuntime.log("DigitalHumanVideoCall", "seiEventHandler 打断成功 $requestId")

        roomImpl.downwardEventHandler?.onInterrupt(requestId,agentId)
    }

    override fun onReplyFinish(requestId: String,agentId:String?) {
        DigitalRuntime.log("DigitalHumanVideoCall", "seiEventHandler 回答结束 $requestId")

        roomImpl.downwardEventHandler?.onReplyFinish(requestId,agentId)
    }

    override fun onReplyTime(requestId: String, updateTime: Long, agentId:String?) {
        DigitalRuntime.log("DigitalHumanVideoCall", "seiEventHandler 回答进度 $requestId $updateTime")

        roomImpl.downwardEventHandler?.onReplyTime(requestId, updateTime,agentId)
    }
}
