/*
 * Holder class that cannot be instantiated, because its constructor is private.
 */
package com.baidu.digitalhuman.hbx.videocall;

public final class Constants {
    private Constants() {
    }
}
