package scheduling;

import futures.DispatchTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Runs the blocks dispatched to it on another dispatcher with at most parallelism workers (DispatchTask kind 6) at a
 * time; each worker runs queued blocks one after the other.
 */
public final class TaskQueue extends CoroutineDispatcher {
    /** Counts the running workers of a queue. */
    public static final AtomicIntegerFieldUpdater<TaskQueue> runningWorkers =
            AtomicIntegerFieldUpdater.newUpdater(TaskQueue.class, "workers");
    public final CoroutineDispatcher dispatcher;
    public final int parallelism;
    /** Guards starting and stopping workers. */
    public final Object lock = new Object();
    private volatile int workers;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public TaskQueue(CoroutineDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    /** Queues block, and starts a worker for it when fewer than parallelism run. */
    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        queue.add(block);
        synchronized (lock) {
            if (workers >= parallelism) {
                return;
            }
            runningWorkers.incrementAndGet(this);
        }
        Runnable task = nextTask();
        if (task != null) {
            ContinuationRunner.safeDispatch(dispatcher, this, new DispatchTask(6, task, this));
        }
    }

    /** The next queued block; null when none is left, and then the asking worker no longer counts as running. */
    public Runnable nextTask() {
        while (true) {
            Runnable task = queue.poll();
            if (task != null) {
                return task;
            }
            synchronized (lock) {
                runningWorkers.decrementAndGet(this);
                if (queue.isEmpty()) {
                    return null;
                }
                runningWorkers.incrementAndGet(this);
            }
        }
    }
}
