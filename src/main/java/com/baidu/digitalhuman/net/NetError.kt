/*
 * Carries a failed request's error category, numeric code (default -1) and message.
 */
package com.baidu.digitalhuman.net

import com.baidu.digitalhuman.interfaces.DHConstants

data class NetError(
    val errorType: DHConstants.SubErrorType,
    val errno: Int = -1,
    val errorMsg: String?,
)
