package app.asr;

import com.baidu.speech.utils.analysis.TraceManager;

public abstract class TraceHolder {
    public static final TraceManager TRACE_MANAGER;
    static {
        TraceManager traceManager = new TraceManager();
        TRACE_MANAGER = traceManager;
        // Set once at class load: a = 10 * 1024 * 1024 = 10485760, b = 120000.
        traceManager.a = 10 * 1024 * 1024;
        traceManager.b = 120000;
    }
}
