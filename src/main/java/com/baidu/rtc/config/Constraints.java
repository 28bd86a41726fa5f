package com.baidu.rtc.config;

/**
 * Fixed facts of the SDK build.
 */
public class Constraints {
    private static final String SDK_VERSION = "2.0.0";

    public static String sdkVersion() {
        return SDK_VERSION;
    }
}
