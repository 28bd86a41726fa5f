// Stand-in for the WebRTC engine's ThreadUtils. ThreadChecker is also called as sum (me =
// detachThread, ke = checkIsOnValidThread); ke(Thread, long) = joinUninterruptibly.
package com.quavito;

public class ThreadUtils {
    public static class ThreadChecker {
        private Thread thread = Thread.currentThread();

        public synchronized void checkIsOnValidThread() {
            if (thread == null) {
                thread = Thread.currentThread();
            }
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }

        public synchronized void detachThread() {
            thread = null;
        }
    }

    public static class sum extends ThreadChecker {
        public void ke() {
            checkIsOnValidThread();
        }

        public void me() {
            detachThread();
        }
    }

    /** Joins, ignoring interrupts until the time is up; true when the thread ended. */
    public static boolean ke(Thread thread, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        long left = timeoutMs;
        while (left > 0) {
            try {
                thread.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = deadline - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
