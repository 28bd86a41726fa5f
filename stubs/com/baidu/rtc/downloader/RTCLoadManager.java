// Stand-in for the RTC SDK's late loader of its native libraries. There are no libraries to
// fetch (the natives are Java stand-ins), so a load makes the library folder, hands it to
// NdkLoader and reports success, off the caller's thread as the real download is.
package com.baidu.rtc.downloader;

import android.content.Context;

import com.baidu.rtc.ndk.NdkLoader;

import java.io.File;

public class RTCLoadManager {
    public interface LoadListener {
        void onLoadSuccess();
    }

    private static volatile RTCLoadManager instance;
    private final Context context;
    private volatile boolean completed;

    private RTCLoadManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static RTCLoadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RTCLoadManager.class) {
                if (instance == null) {
                    instance = new RTCLoadManager(context);
                }
            }
        }
        return instance;
    }

    public boolean isLoadCompleted() {
        return completed;
    }

    public void loadLibraries(String url, String cpuType, final LoadListener listener) {
        CpuArchHelper.setCpuType(cpuType);
        Thread loader = new Thread(() -> {
            String path = CpuArchHelper.getLibraryPath(context);
            new File(path).mkdirs();
            NdkLoader.load(path);
            completed = true;
            if (listener != null) {
                listener.onLoadSuccess();
            }
        }, "brtc-so-loader");
        loader.setDaemon(true);
        loader.start();
    }
}
