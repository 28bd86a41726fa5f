package app.scheduling;

/** Runs the event store's critical sections one at a time. */
public interface SynchronizationGuard {
}
