/*
 * Carries the executor to run on, the event store, the work scheduler and the critical-section
 * guard that rescheduling works with, all fixed at construction; nothing here checks them for
 * null.
 */
package app.scheduling;

import java.util.concurrent.Executor;

import app.storage.ResultHandler;

/** Reschedules the stored events' uploads when the runtime starts. */
public final class WorkInitializer implements Engine {
    public final Executor executor;
    public final ResultHandler store;
    public final WorkScheduler scheduler;
    public final SynchronizationGuard guard;

    public WorkInitializer(Executor executor, ResultHandler store, WorkScheduler scheduler, SynchronizationGuard guard) {
        this.executor = executor;
        this.store = store;
        this.scheduler = scheduler;
        this.guard = guard;
    }
}
