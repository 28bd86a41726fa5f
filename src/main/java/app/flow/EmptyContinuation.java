/*
 * Singleton continuation whose context is the empty coroutine context. resumeWith ignores every
 * value or exception, so resuming it has no effect.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class EmptyContinuation implements Continuation<Object> {
    public static final EmptyCoroutineContext EMPTY_CONTEXT;
    public static final EmptyContinuation INSTANCE;

    @Override
    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void resumeWith(Object obj) {
    }

    static {
        // getContext returns EMPTY_CONTEXT, so it must not be called before this block assigns
        // that field.
        EmptyContinuation instance = new EmptyContinuation();
        INSTANCE = instance;
        EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;
    }
}
