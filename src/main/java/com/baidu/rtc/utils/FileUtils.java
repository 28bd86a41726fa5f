/*
 * Tells whether a path exists on disk; null counts as absent.
 */
package com.baidu.rtc.utils;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }
}
