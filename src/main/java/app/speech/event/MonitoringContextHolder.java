package app.speech.event;

import java.util.concurrent.atomic.AtomicReference;

/** The registered monitoring client (current); fallback, which monitors nothing, while none is. */
public final class MonitoringContextHolder {
    public static final MonitoringContextHolder instance = new MonitoringContextHolder();
    public static final MonitoringContext fallback = new MonitoringContext() {
    };
    public final AtomicReference<MonitoringContext> current = new AtomicReference<>();
}
