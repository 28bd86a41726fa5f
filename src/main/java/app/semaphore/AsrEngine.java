package app.semaphore;

/** kotlinx-coroutines' Mutex under a shrunk name; SuspendSemaphore implements it. */
public interface AsrEngine {
}
