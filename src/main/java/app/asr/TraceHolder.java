/*
 * Provides one shared TraceManager through a static field, created and configured once when this
 * class is first loaded.
 */
package app.asr;

import com.baidu.speech.utils.analysis.TraceManager;

public abstract class TraceHolder {
    public static final TraceManager TRACE_MANAGER;
    static {
        TraceManager traceManager = new TraceManager();
        TRACE_MANAGER = traceManager;
        // Set once at class load: maxFileSize = 10 * 1024 * 1024 = 10485760, intervalTime = 120000.
        traceManager.maxFileSize = 10 * 1024 * 1024;
        traceManager.intervalTime = 120000;
    }
}
