/*
 * Holds the one shared LogCacheManager, built when the class first loads. It starts with index 0,
 * no open streams and a default logDir under the app files dir, which startCollect later replaces.
 */
package app.audiodebug;

import app.speechutil.EnergyFormatter;

public abstract class LogCacheHolder {
    public static final LogCacheManager logCacheManager;

    static {
        LogCacheManager manager = new LogCacheManager();
        manager.fileIndex = 0;
        manager.rotatePending = false;
        manager.running = false;
        manager.currentSlot = null;
        manager.fileStream = null;
        manager.bufferedStream = null;
        LogCacheManager.logDir = EnergyFormatter.getContext().getFilesDir().getPath() + "/baiduASR/all_logs/";
        logCacheManager = manager;
    }
}
