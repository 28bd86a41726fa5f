/*
 * The private constructor prevents creating instances of this holder class.
 */
package com.baidu.digitalhuman.hbx.net;

public final class Constants {
    private Constants() {
    }
}
