package app.scheduling;

/** Schedules the upload of stored events. */
public interface WorkScheduler {
}
