package com.baidu.digitalhuman.interfaces.model

/**
 * A shared constant per reason; SeiData keeps a message's raw s_dh_rs code itself.
 */
enum class SeiRoomChangeListeningReason(val value:Int?) {
    SERVER_OTHER(0), // 其他原因,直播服务端的原因
    INTERRUPT(1),
    SERVER_TIMEOUT(2); // 超时
}
