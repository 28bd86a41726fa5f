/*
 * Offers two ways to build a digital human room, both returning a new DigitalHumanRoomImpl as an
 * IDigitalHumanRoom: one keyed by an agentId, the other by a room token.
 */
package com.baidu.digitalhuman.entry

import android.content.Context
import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanRoom
import com.baidu.digitalhuman.videocall.DigitalHumanRoomImpl

/**
 *
 * 数字人房间的创建方式, 如下两种方式。
 *
 */
object DigitalHumanCreator {

    /**
     * 通过传入的 [agentId] 和 [businessToken] 创建数字人房间
     */
    fun createDigitalHumanRoom(context: Context,
                               ak: String,
                               agentId: String,
                               businessToken: String,
                               dialogId: String? = null,
                               backgroundUrl:String? = null,
                               startInfo:String? = null,
                               businessExt:String? = null): IDigitalHumanRoom {
        // Optional values are passed by name, so any the caller leaves out reach
        // DigitalHumanRoomImpl as null.
        return DigitalHumanRoomImpl(context,ak,agentId,businessToken,dialogId = dialogId,backgroundUrl = backgroundUrl,startInfo = startInfo,businessExt = businessExt)
    }

    /**
     * 通过房间token[roomToken] 和 业务透传token[businessToken] 创建数字人房间
     */
    fun createDigitalHumanRoom(context: Context,ak: String,roomToken: String,businessToken: String): IDigitalHumanRoom {
        // agentId is passed as an empty string, roomToken fills the fifth positional slot, and
        // dialogId, backgroundUrl, startInfo and businessExt are not passed.
        return DigitalHumanRoomImpl(context,ak,"",businessToken,roomToken)
    }
}
