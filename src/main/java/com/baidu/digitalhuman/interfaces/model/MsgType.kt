/*
 * Message type codes; MSG_TYPE_SDK, the only entry, carries code 10.
 */
package com.baidu.digitalhuman.interfaces.model

enum class MsgType(var type: Int?) {
    MSG_TYPE_SDK(10);
}
