/*
 * Holds a future's one outcome in value and lets threads block until it arrives. set, setException
 * and cancel all go through complete, which writes value only while it is still null and wakes
 * every waiting thread under the object's monitor; later calls return false. Both get methods wait
 * on that same monitor and unwrap value through outcome, so a cancellation is rethrown as is and
 * any other failure comes wrapped in an ExecutionException.
 */
package futures;

import failureaccess.Failure;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed once: value is null while pending, then the result (NULL for null) or an ErrorHolder with the
 * failure (a CancellationException when cancelled).
 */
public abstract class Result2 extends Failure implements ListenableResult<Object> {
    /**
     * Stands in for a null result, because a null value means the future is still pending.
     */
    private static final Object NULL = new Object();
    public volatile Object value;

    protected boolean set(Object result) {
        return complete(result == null ? NULL : result);
    }

    protected boolean setException(Throwable error) {
        return complete(new ErrorHolder(error));
    }

    private synchronized boolean complete(Object outcome) {
        if (value != null) {
            return false;
        }
        value = outcome;
        notifyAll();
        return true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling stores a failure like any other, so it loses to an earlier set, and
        // mayInterruptIfRunning is not used.
        return complete(new ErrorHolder(new CancellationException("Task was cancelled.")));
    }

    @Override
    public boolean isCancelled() {
        Object outcome = value;
        return outcome instanceof ErrorHolder && ((ErrorHolder) outcome).exception instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return value != null;
    }

    @Override
    public synchronized Object get() throws InterruptedException, ExecutionException {
        while (value == null) {
            wait();
        }
        return outcome();
    }

    @Override
    public synchronized Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The time left is worked out again after each wakeup, so an early or spurious wakeup only
        // shortens the next wait: with a 100 ms timeout, a wakeup at 30 ms waits about 70 ms more.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (value == null) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return outcome();
    }

    private Object outcome() throws ExecutionException {
        Object outcome = value;
        if (outcome instanceof ErrorHolder) {
            Throwable error = ((ErrorHolder) outcome).exception;
            if (error instanceof CancellationException) {
                throw (CancellationException) error;
            }
            throw new ExecutionException(error);
        }
        return outcome == NULL ? null : outcome;
    }
}
