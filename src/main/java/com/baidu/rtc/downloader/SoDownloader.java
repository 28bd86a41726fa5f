package com.baidu.rtc.downloader;

import android.content.Context;

import java.io.File;

/**
 * Where the downloaded native libraries of optional audio plugins are kept.
 */
public final class SoDownloader {
    private SoDownloader() {
    }

    public static String getSoPath(Context context) {
        return new File(context.getFilesDir(), "brtc_so").getAbsolutePath();
    }
}
