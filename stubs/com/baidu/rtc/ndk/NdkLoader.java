// Stand-in for the RTC SDK's native library loader. The natives it loads are the Java stand-ins
// in this package and com.quavito, so loading only records that it was asked for.
package com.baidu.rtc.ndk;

public class NdkLoader {
    private static volatile boolean loaded;
    private static volatile String libraryPath;

    public static void loadLibrary() {
        loaded = true;
    }

    public static void load(String path) {
        libraryPath = path;
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
