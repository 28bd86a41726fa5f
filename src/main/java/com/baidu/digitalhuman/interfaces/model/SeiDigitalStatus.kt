package com.baidu.digitalhuman.interfaces.model

/**
 * Set from s_dh: 1 is LISTENING, 3 is REPLYING, anything else DEFAULT.
 */
enum class SeiDigitalStatus {
    DEFAULT, // 主播离线
    LISTENING, // 听前 僵立状态
    REPLYING // 听后 播放答复
}
