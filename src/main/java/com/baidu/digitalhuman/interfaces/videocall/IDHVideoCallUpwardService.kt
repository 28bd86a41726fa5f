/*
 * Declares the outgoing side of a video call: control of the local mic and camera, plus a callback
 * for results. Callers set the callback, then call setupUpward before switching devices, and
 * destroyUpward releases the mic and camera. The camera, switch and preview methods have default
 * bodies that return false or null. An implementation without a camera therefore only has to
 * provide the mic and lifecycle methods.
 */
package com.baidu.digitalhuman.interfaces.videocall

import android.view.View
import com.baidu.digitalhuman.interfaces.DHConstants

interface IDHVideoCallUpwardService {

    /**
     * 设置上行链路的回调
     * @param callback 包含上行事件回调的接口
     */
    fun setUpwardCallback(callback: VideoCallUpwardCallback?)


    /**
     * 初始化上行链路模块
     */
    fun setupUpward()

    /**
     * 销毁上行链路模块
     * 释放麦克风和摄像头资源
     */
    fun destroyUpward()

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
    fun turnOnCamera(): Boolean = false

    /**
     * 关闭摄像头
     */
    fun turnOffCamera(): Boolean = false

    /**
     * 切换摄像头（可选功能）
     * @param cameraType 摄像头类型（前置/后置）
     */
    fun switchCamera(cameraType: IDigitalHumanRoom.CameraType): Boolean = false

    /**
     * 获取本地视频预览视图（可选功能）
     * @return 本地相机捕获的视频预览视图，如果不支持则返回null
     */
    fun getLocalPreview(): View? = null

    /**
     * The default body is empty, so a playback audio frame passed here is dropped unless an
     * implementation overrides this method.
     */
    fun onPlaybackAudioFrame(audioData: ByteArray, sample: Int, channel: Int){}

    /**
     * onSuccess takes no arguments, so it does not say which operation succeeded; onError treats
     * an error as fatal unless the caller passes false.
     */
    interface VideoCallUpwardCallback {

        /**
         * 操作成功回调
         */
        fun onSuccess()

        /**
         * 错误回调
         */
        fun onError(
            errorType: DHConstants.ErrorType,
            errorCode: String,
            errorMsg: String? = null,
            subErrorType: DHConstants.SubErrorType? = null,
            subErrorCode: String? = null,
            fatalError: Boolean = true
        )
    }
}
