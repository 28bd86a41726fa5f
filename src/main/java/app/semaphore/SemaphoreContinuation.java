/*
 * Wraps a waiting continuation of type h for SuspendSemaphore and forwards context, segment
 * registration, completion and resume calls to it unchanged. The two resume paths, c and d, add
 * semaphore cleanup. Each clears the field reached through SuspendSemaphore's updater and
 * substitutes its own cancellation callback for the one the caller passes.
 */
package app.semaphore;

import L1.f;
import L1.g;
import L1.h;
import L1.z0_2;

import M1.b_2;

import Q1.v_2;
import kotlinx.coroutines.internal.Symbol;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function3;

public final class SemaphoreContinuation implements f, z0_2 {
    public final SuspendSemaphore semaphore;
    public final h continuation;

    public SemaphoreContinuation(SuspendSemaphore semaphore, h continuation) {
        this.semaphore = semaphore;
        this.continuation = continuation;
    }

    @Override
    public final CoroutineContext getContext() {
        return continuation.e;
    }

    @Override
    public final void a(v_2 segment, int index) {
        continuation.a(segment, index);
    }

    @Override
    public final Symbol c(Object unit, Function3 function3) {
        kotlin.Unit unit2 = (kotlin.Unit) unit;
        // The caller's function3 is ignored, and a CancelHandler is passed instead so that a later
        // cancellation resets this semaphore's owner.
        Symbol token = continuation.c(unit2, new CancelHandler(semaphore, this));
        // A non-null token means the resume was claimed, so only then is the updater field
        // cleared; a null token leaves it untouched.
        if (token != null) {
            SuspendSemaphore.updater.set(semaphore, null);
        }
        return token;
    }

    @Override
    public final void d(Object unit, Function3 function3) {
        kotlin.Unit unit2 = (kotlin.Unit) unit;
        // Unlike c, this path clears the field unconditionally before resuming.
        SuspendSemaphore.updater.set(semaphore, null);
        b_2 action = new b_2(1, semaphore, this);
        h coroutineResumer = continuation;
        coroutineResumer.A(unit2, coroutineResumer.c, new g(action, 0));
    }

    @Override
    public final void i(Object token) {
        continuation.i(token);
    }

    @Override
    public final void resumeWith(Object result) {
        continuation.resumeWith(result);
    }
}
