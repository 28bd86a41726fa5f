package com.baidu.digitalhuman.interfaces.videocall

import android.view.View

/**
 * Unlike the upward service, the camera methods here have no default bodies, so every room must
 * implement them. getDigitalHumanView accepts a null agentId, while getPlayerView does not.
 */
interface IDigitalHumanRoom {

    /**
     * 设置事件处理器
     * @param eventHandler 事件处理器实例
     */
    fun setEventHandler(eventHandler: IDigitalHumanEventHandler)

    /**
     * 初始化相关资源
     */
    fun setup()

    /**
     * 销毁资源
     */
    fun destroy()

    /**
     * 静音三方声音
     * @param mute true(静音)，false(取消静音)
     */
    fun mute(mute: Boolean)


    /**
     * 获取视频播放视图
     */
    fun getDigitalHumanView(agentId: String?=null): View?

    /**
     * 打断数字人说话
     * @param callBack 打断回调
     */
    fun interrupt(callBack: IDHInterruptCallBack? = null)

    /**
     * 打开麦克风
     */
    fun turnOnMic():Boolean

    /**
     * 关闭麦克风
     */
    fun turnOffMic():Boolean

    /**
     * 打开摄像头（可选功能）
     */
    fun turnOnCamera(): Boolean

    /**
     * 关闭摄像头（可选功能）
     */
    fun turnOffCamera(): Boolean

    /**
     * 切换摄像头（可选功能）
     * @param cameraType 摄像头类型（前置/后置）
     */
    fun switchCamera(cameraType: CameraType): Boolean

    /**
     * 获取本地视频预览视图（可选功能）
     * @return 本地相机捕获的视频预览视图，如果不支持则返回null
     */
    fun getLocalPreview(): View? = null

    /**
     * 摄像头类型
     */
    enum class CameraType {
        FRONT,  // 前置摄像头
        REAR    // 后置摄像头
    }
}
