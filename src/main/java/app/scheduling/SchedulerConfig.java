package app.scheduling;

/** Delays and limits the work scheduler applies per priority. */
public interface SchedulerConfig {
}
