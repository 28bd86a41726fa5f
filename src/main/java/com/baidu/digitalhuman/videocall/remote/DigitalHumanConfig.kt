package com.baidu.digitalhuman.videocall.remote

/**
 * 数字人配置信息
 */
data class DigitalHumanConfig(
    val figureId: String = "",
    val chatUid: Long = 0L,
    val desireRenderType: Int = 0,
    val backgroundUrl: String? = null,
    val switchPoint: String? = null) {
}
