package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * The suspending block of kotlinx-coroutines' UndispatchedContextCollector (emitRef) under a shrunk name: it emits
 * one value to the downstream collector.
 */
public final class CollectorWrapper implements Function2 {
    public final FlowCollector collector;

    public CollectorWrapper(FlowCollector collector, Continuation continuation) {
        this.collector = collector;
    }

    @Override
    public Object invoke(Object value, Object continuation) {
        return collector.emit(value, (Continuation) continuation);
    }
}
