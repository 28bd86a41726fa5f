package M1;

import app.semaphore.SuspendSemaphore;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A shrunk lambda (kind 1): a resumed lock waiter was cancelled, so the semaphore is unlocked again. */
public final class b_2 implements Function1 {
    public final SuspendSemaphore semaphore;

    public b_2(int kind, SuspendSemaphore semaphore, Object waiter) {
        this.semaphore = semaphore;
    }

    @Override
    public Object invoke(Object cause) {
        semaphore.setOwner(null);
        return Unit.INSTANCE;
    }
}
