/*
 * Sends values to a downstream collector by running each emit in a fixed coroutine context without
 * dispatching. The constructor captures the context's thread-context elements once and wraps the
 * collector in CollectorWrapper. Each emit passes the context, value, captured state and wrapper
 * to withContextUndispatched.
 */
package app.flow;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.ChannelFlowKt;
import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class SafeCollector implements FlowCollector {
    public final CollectorWrapper collectorWrapper;
    public final CoroutineContext context;
    public final Object state;

    public SafeCollector(FlowCollector collector, CoroutineContext coroutineContext) {
        this.context = coroutineContext;
        // Computed once here and reused on every emit instead of being recomputed per value.
        this.state = ThreadContextKt.threadContextElements(coroutineContext);
        this.collectorWrapper = new CollectorWrapper(collector, null);
    }

    @Override
    public Object emit(Object obj, Continuation continuation) {
        Object result = ChannelFlowKt.withContextUndispatched(this.context, obj, this.state, this.collectorWrapper, continuation);
        // As in other collectors, the suspension marker is returned as is; every other result
        // becomes Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    /** Ends a collection. This collector keeps no intercepted continuation, so there is nothing to free. */
    public void releaseIntercepted() {
    }
}
