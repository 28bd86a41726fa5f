/*
 * Holds a request's outcome; any status from 200 to 299 counts as success, so 204 passes and 304
 * fails.
 */
package com.baidu.digitalhuman.interfaces.net

class DHNetResponse {
    var responseCode = 0
    var decodedResponseStr: String? = null
    var exception: String? = null
    var netErrorCode = 0

    val isSuccessful: Boolean
        get() = responseCode in 200..299
}
