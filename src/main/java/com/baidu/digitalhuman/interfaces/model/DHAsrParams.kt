package com.baidu.digitalhuman.interfaces.model

import org.json.JSONObject

/**
 *
 * 初始化数字人时上传音频的信息
 *
 * @property [pid] 语音服务的 pid
 * @property [key] 语音服务的 key
 * @property [url] 语音服务的 url
 * @property [speechParams] AMU asr 上传的参数
 * @property [deviceId] 业务侧传入的 deviceId
 * @property [streamUrl] 音频上传的 url
 * @property [startPamParams] AMU开始参数
 * @property [closePamParams] AMU结束参数
 */
data class DHAsrParams(val pid:String,val key:String,val url:String,
                       val speechParams: JSONObject? = null,
                       val deviceId: String? = null,
                       val streamUrl:String? = null,
                       val startPamParams:String? = null,
                       val closePamParams:String? = null)
