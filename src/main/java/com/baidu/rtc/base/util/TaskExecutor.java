/*
 * Wraps a single-thread scheduled executor, so submitted tasks run one at a time in submission
 * order on one background thread. execute and submit print and swallow failures such as rejection
 * after shutdown, and submit then returns null; shutdown and awaitTermination pass straight
 * through to the executor. The static waitFeatures blocks on a list of futures in order, printing
 * each task failure and moving on.
 */
package com.baidu.rtc.base.util;

import com.baidu.rtc.base.log.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static final String TAG = "brtc_utils";
    private ScheduledExecutorService executor;

    public TaskExecutor() {
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    public void execute(Runnable r) {
        try {
            executor.execute(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers collecting futures for waitFeatures can receive null here; a null entry there throws
     * inside the loop, where it is caught and printed.
     */
    public Future<?> submit(Runnable r) {
        try {
            return executor.submit(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        if (executor != null) {
            return executor.awaitTermination(timeout, unit);
        }
        return false;
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    public boolean isShutdown() {
        boolean flag = true;
        if (executor != null) {
            flag = executor.isShutdown();
        }
        return flag;
    }

    public static void waitFeatures(List<Future<?>> list) {
        if (list != null && list.size() > 0) {
            for (Future<?> future : list) {
                try {
                    // Blocks with no timeout until this task finishes; a failed or cancelled task
                    // is printed and the next future is still awaited.
                    future.get();
                    Logger.d(TAG, "features get() ");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } else {
            Logger.d(TAG, "waitFeatures, size = 0");
        }
    }
}
