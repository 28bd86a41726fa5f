package task.scheduler;

/** Takes events for their backend and schedules their delivery. */
public interface JobRunner {
}
