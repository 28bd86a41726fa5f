package com.baidu.digitalhuman.interfaces

/**
 *
 * 公共的常量
 *
 */
interface DHConstants {

    /**
     * 错误类型
     *
     * @property [DIGITAL_SDK_ERROR] 数字人 SDK 内部返回的错误
     * @property [RTC_SDK_ERROR] RTC 错误信息
     * @property [AMU_SPEECH_ERROR] 音频上传发生错误
     */
    enum class ErrorType(val value:Int){
        /**
         * Values start at 1, so value and ordinal differ by one: DIGITAL_SDK_ERROR has ordinal 0
         * but value 1. Match incoming ints against value, not ordinal.
         */
        DIGITAL_SDK_ERROR(1),
        RTC_SDK_ERROR(2),
        AMU_SPEECH_ERROR(3)
    }

    /**
     * 二级错误类型
     *
     * @property [REQUEST_SERVER_ERROR] 请求服务端发生错误
     * @property [REQUEST_HTTP_ERROR] http 请求失败
     * @property [REQUEST_NET_EXCEPTION] 网络连接发生异常
     */
    enum class SubErrorType(val value: Int){
        /**
         * As with ErrorType, REQUEST_NET_EXCEPTION has ordinal 2 but value 3.
         */
        REQUEST_SERVER_ERROR(1),
        REQUEST_HTTP_ERROR(2),
        REQUEST_NET_EXCEPTION(3)
    }

    interface ErrorCode{
        /**
         * Codes are grouped by numeric range, not by declaration order. 102–108 are parameter and
         * request failures, 200–216 are room exit and upstream errors, 300 is a user quit, and
         * 500–507 are multi-user calls. 204–207 and 212–214 are unassigned. These are plain Ints,
         * so nothing stops a new constant from reusing an existing value.
         */
        companion object{
            /**
             * 拉流超时
             */
            const val PULL_STREAM_TIMEOUT_ERROR = 200

            /**
             * 被踢出房间
             */
            const val USER_KICKED_OUT_ERROR = 201

            /**
             * 房间被销毁
             */
            const val ROOM_DISBANDED_ERROR = 202

            //数字人房间退出时
            /**
             * 远端（数字人）用户退出
             */
            const val REMOTE_USER_LEAVE_ROOM = 203

            /**
             * 远端用户退出超时
             */
            const val REMOTE_USER_LEAVE_TIMEOUT_ERROR = 208

            /**
             * 网络异常超时
             */
            const val NET_ERROR_TIMEOUT_ERROR = 209

            /**
             * 重连超时
             */
            const val RECONNECT_TIMEOUT_ERROR = 210

            /**
             * 房间状态异常
             */
            const val ROOM_STATUS_ERROR = 211

            //数字人房间上行时
            /**
             * 本地上行推流出现的错误
             */
            const val LOCAL_MEDIA_PUSH_ERROR = 215

            /**
             * 上行流类型错误
             */
            const val UP_STREAM_TYPE_ERROR = 216

            /**
             * 当前 rtc uid 不合法
             */
            const val CURRENT_RTC_UID_ILLEGAL_ERROR = 105
            /**
             * 远端 rtc uid 不合法
             */
            const val REMOTE_RTC_UID_ILLEGAL_ERROR = 106

            /**
             * 房间信息请求失败
             */
            const val REQUEST_ROOM_INFO_FAIL_ERROR = 107
            /**
             * meta 信息请求失败
             */
            const val REQUEST_META_INFO_FAIL_ERROR = 108

            /**
             * 参数问题：房间名不可用
             */
            const val ROOM_NAME_UNAVAILABLE_ERROR = 102

            /**
             * 参数问题：appId 不可用时抛出异常
             */
            const val RTC_APP_ID_UNAVAILABLE_ERROR = 103

            /**
             *  参数问题：Token  不可用时抛出异常
             */
            const val TOKEN_UNAVAILABLE_ERROR = 104

            /**
             * 业务主动退出房间导致 rtc房间退出
             */
            const val USER_QUIT_ERROR = 300

            /**
             * 多人数字人相关错误码
             */
            const val MULTI_CALL_ADD_USER_ERROR_NULL_CONTEXT = 500      // 上下文为 null
            const val MULTI_CALL_ADD_USER_ERROR_ALREADY_EXISTS = 501    // 用户已经存在
            const val MULTI_CALL_ADD_USER_ERROR_FETCH_UID = 502         // 请求 uid 失败
            /**
             * 502 is a failed uid request; 503 is the same request timing out.
             */
            const val MULTI_CALL_ADD_USER_ERROR_TIMEOUT = 503           // 请求 uid 超时
            const val MULTI_CALL_REMOVE_USER_ERROR_ROOM_NAME_EMPTY = 504        // 移除时 rtc 房间名为空
            const val MULTI_CALL_REMOVE_USER_ERROR_REQUEST_FAIL = 505           // 请求移除失败
            /**
             * Lacks the MULTI_CALL_ prefix but belongs to the 500 multi-user range.
             */
            const val REQUEST_INTERRUPT_MULTI_CALL_ERROR = 506          // 请求被中断
            const val MULTI_CALL_RELOGIN_ERROR = 507                    // 重新登录 rtc 失败
        }
    }
}
