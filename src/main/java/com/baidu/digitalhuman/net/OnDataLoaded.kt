/*
 * Request callback: receives data on success and a NetError on failure.
 */
package com.baidu.digitalhuman.net

interface OnDataLoaded<T> {

    /**
     * 请求成功
     */
    fun onDataLoaded(data: T)

    /**
     * 请求失败
     */
    fun onError(error: NetError)
}
