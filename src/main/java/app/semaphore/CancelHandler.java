/*
 * Cancellation callback installed when a semaphore waiter is resumed; it ignores the cause, value
 * and context it casts, and only resets semaphore state.
 */
package app.semaphore;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function3;

public final class CancelHandler implements Function3 {
    public final SuspendSemaphore semaphore;
    public final SemaphoreContinuation continuation;

    public CancelHandler(SuspendSemaphore semaphore, SemaphoreContinuation continuation) {
        this.semaphore = semaphore;
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object cause, Object unit, Object context) {
        Throwable cause2 = (Throwable) cause;
        kotlin.Unit unit2 = (kotlin.Unit) unit;
        CoroutineContext context2 = (CoroutineContext) context;
        // Clears the field reached through the static updater first, then the owner, so neither
        // keeps a value after cancellation.
        SuspendSemaphore.updater.set(this.semaphore, null);
        this.semaphore.setOwner(null);
        return kotlin.Unit.INSTANCE;
    }
}
