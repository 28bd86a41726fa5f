package com.baidu.digitalhuman.interfaces.model

/**
 * value is var so SERVER_OTHER can carry a raw s_dh_rs code that matches no other constant.
 */
enum class SeiRoomChangeListeningReason(var value:Int?) {
    SERVER_OTHER(0), // 其他原因,直播服务端的原因
    INTERRUPT(1),
    SERVER_TIMEOUT(2); // 超时
}
