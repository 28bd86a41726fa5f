/*
 * Sets up the SDK at startup by registering callbacks with DHAmuCreator and DHRtcInit, which use
 * them to build the upward audio service and the RTC room. It then initialises the HTTP and report
 * helpers with null. All of this happens inside initSdk, which only logs before registering.
 */
package com.baidu.digitalhuman.entry

import android.content.Context
import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.amu.videocall.DHAMUUpwardServiceImpl
import com.baidu.digitalhuman.interfaces.model.DHAsrParams
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallUpwardService
import com.baidu.digitalhuman.net.DHHttpRequestHelper
import com.baidu.digitalhuman.videocall.amu.DHAmuCreator
import com.baidu.digitalhuman.videocall.rtc.DHRtcInit
import com.baidu.digitalhuman.videocall.utils.DigitalHumanReportHelper
import com.baidu.rtc.nps.plugin.impl.IRtcPluginManager

/**
 *
 * 数字人初始化
 *
 */
object HBXDigitalHumanEntry {

    fun initSdk(){
        DigitalRuntime.log("HBXDigitalHumanEntry", "对外环境初始化")
        // 初始化 AMU 上行服务回调
        DHAmuCreator.initAMUUpwardServiceCreator(object : DHAmuCreator.AMUUpwardServiceCreator{
            // Each request builds a new DHAMUUpwardServiceImpl from the context and ASR parameters
            // it is given.
            override fun createAMUUpwardService(context: Context,asrParams: DHAsrParams): IDHVideoCallUpwardService {
                return DHAMUUpwardServiceImpl(context,asrParams)
            }
        })

        // 初始化 rtc 创建的回调，createRtcRoom
        DHRtcInit.initRtcCreator(object : DHRtcInit.RtcRoomCreateHelper {
            override fun createRtcRoom(callback: DHRtcInit.RtcRoomCreateCallback) {
                // onSuccess is called synchronously with whatever createRtcRoom returns. There is
                // no error branch here, so an exception from createRtcRoom goes to whoever called
                // this method.
                val entry = IRtcPluginManager.getInstance().createRtcRoom()
                callback.onSuccess(entry)
            }
        })

        // 初始化网络统一处理接口
        DHHttpRequestHelper.initHttpRequest(null)

        // 初始化上报接口
        DigitalHumanReportHelper.initReportHelper(null)
    }

}
