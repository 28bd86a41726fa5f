package app.speech.event;

/** A client that is told how keysets are used (the monitoring client). */
public interface MonitoringContext {
}
