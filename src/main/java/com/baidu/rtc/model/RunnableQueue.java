/*
 * Holds Runnables in first-in, first-out order on a lock-free concurrent queue, so some threads
 * can enqueue while another polls. poll returns null when the queue is empty.
 */
package com.baidu.rtc.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RunnableQueue {
    private Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();

    public void enqueue(Runnable runnable) {
        queue.add(runnable);
    }

    public void clear() {
        queue.clear();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public Runnable poll() {
        return queue.poll();
    }
}
