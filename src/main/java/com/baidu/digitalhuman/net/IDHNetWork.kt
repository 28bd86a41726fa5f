package com.baidu.digitalhuman.net

import com.baidu.digitalhuman.interfaces.net.DHNetCallback

/**
 * Transport used by fetchData. Retry counting lives in the implementation, and fetchData only
 * queries and increments it.
 */
interface IDHNetWork {

    /**
     * 设置url
     *
     * @param url url
     */
    fun setUrl(url: String)

    /**
     * 请求网络数据
     *
     * @param params   请求参数
     * @param callback 回调
     */
    fun <ResponseDataT> post(params: Map<String, String>?, callback: DHNetCallback<ResponseDataT>?)

    /**
     * 是否达到最大失败重试次数
     *
     * @param maxTime 配置的最大重试次数
     * @return result
     */
    fun isExceedRetryTime(maxTime: Int): Boolean

    /**
     * 增加重试次数
     */
    fun increaseRetryTimes()
}
