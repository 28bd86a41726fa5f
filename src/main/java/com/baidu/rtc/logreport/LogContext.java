package com.baidu.rtc.logreport;

/**
 * The users a session's reports are about: the primary (remote) user and the local one.
 */
public class LogContext {
    private static volatile long userId;
    private static volatile long localUserId;

    public static void setUserId(long id) {
        userId = id;
    }

    public static void setLocalUserId(long id) {
        localUserId = id;
    }

    static String describe() {
        return "uid:" + userId + " local:" + localUserId;
    }
}
