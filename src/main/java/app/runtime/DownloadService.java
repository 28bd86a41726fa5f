package app.runtime;

import app.scheduling.Engine;
import app.scheduling.WorkScheduler;

import task.scheduler.JobRunner;

/** The event transport runtime: its two clocks, the scheduler events go to, the uploader and the work initializer. */
public final class DownloadService {
    public final Clock eventClock;
    public final Clock uptimeClock;
    public final JobRunner scheduler;
    public final WorkScheduler uploader;
    public final Engine initializer;

    public DownloadService(Clock eventClock, Clock uptimeClock, JobRunner scheduler, WorkScheduler uploader, Engine initializer) {
        this.eventClock = eventClock;
        this.uptimeClock = uptimeClock;
        this.scheduler = scheduler;
        this.uploader = uploader;
        this.initializer = initializer;
    }
}
