package runner;

import android.util.Log;

/** Runs a task on an executor's thread; a failure is logged there instead of ending the thread. */
public final class TaskRunnable implements Runnable {
    private final Runnable task;

    public TaskRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Exception e) {
            Log.e("Executor", "Background execution failure.", e);
        }
    }
}
