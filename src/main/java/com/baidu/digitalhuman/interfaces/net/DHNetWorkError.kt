/*
 * Negative codes for unknown, I/O and parse failures, kept apart from HTTP statuses.
 */
package com.baidu.digitalhuman.interfaces.net

object DHNetWorkError {
    const val NETWORK_UNKNOWN = -10
    const val NETWORK_IO_EXCEPTION = -19
    const val NETWORK_PARSE_EXCEPTION = -23
}
