// Stand-in for the RTC SDK's native-library download helper (CPU type, download URL, library
// folder). The natives here are the Java stand-ins in com.baidu.rtc.ndk, so there is nothing to
// download: the URL names the ABI's stand-in set and the folder is where a download would go.
package com.baidu.rtc.downloader;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class CpuArchHelper {
    private static volatile String cpuType = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "arm64-v8a";
    private static volatile String loadUrl;

    public static void setCpuType(String type) {
        if (type != null && !type.isEmpty()) {
            cpuType = type;
        }
    }

    public static void setLoadUrl(String url) {
        loadUrl = url;
    }

    public static String getLoadUrl() {
        return loadUrl != null ? loadUrl : "local:" + cpuType;
    }

    public static String getLibraryPath(Context context) {
        return new File(context.getFilesDir(), "brtc_so/" + cpuType).getAbsolutePath();
    }
}
