package com.baidu.digitalhuman.interfaces.videocall

/**
 * Declares only onError, so a successful interrupt cannot be reported through this callback.
 */
interface IDHInterruptCallBack {
    /**
     * 打断失败回调
     *
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    fun onError(errorCode: Int, errorMsg: String?)


    companion object {
        // Fixed code returned together with ILLEGAL_ERROR_MSG when the current scene does not
        // support the call.
        val ILLEGAL_ERROR_CODE: Int = -1000000 // 非法调用
        val ILLEGAL_ERROR_MSG: String = "该场景不支持调用"
    }
}
