// Stand-in for the speech SDK's native library loader (com.baidu.speech.core.BDSSDKLoader). There is
// no native library here: the cores it hands out are the Java stand-ins in BDSCoreJniInterface.
package com.baidu.speech.core;

import android.content.Context;

import com.baidu.speech.utils.LogUtil;

public class BDSSDKLoader {
    private static volatile boolean loaded;
    /** The library path set through c(); the stand-in has no library to load from it. */
    public static volatile String libraryPath;

    /** Loads the native library (marks the stand-in cores available). */
    public static synchronized void b() {
        loaded = true;
    }

    /** Returns the named core, or null while the library is not loaded. */
    public static BDSCoreJniInterface a(Context context, String coreName) {
        return loaded ? new BDSCoreJniInterface(context, coreName) : null;
    }

    /** Loads the library from a custom path. */
    public static synchronized void c(String soPath) {
        LogUtil.b("BDSSDKLoader", "custom library path: " + soPath);
        libraryPath = soPath;
        loaded = true;
    }
}
