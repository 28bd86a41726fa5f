/*
 * Collector that forwards each emitted value to the channel of its target holder. The holder must
 * be a FlowEmitter at runtime, or emit throws ClassCastException.
 */
package app.flow;

import app.channel.FlowEmitter;
import app.channel.FlowHolder;
import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class FlowHolderCollector implements FlowCollector {
    public final FlowHolder target;

    public FlowHolderCollector(FlowHolder flowHolder) {
        this.target = flowHolder;
    }

    @Override
    public Object emit(Object obj, Continuation continuation) {
        // send may suspend when the channel cannot take the value yet.
        Object result = ((FlowEmitter) this.target).channel.send(obj, continuation);
        // The suspension marker is passed back unchanged so the caller suspends; any other outcome
        // is reported as Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
