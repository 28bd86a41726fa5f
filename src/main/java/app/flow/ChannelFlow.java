package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

/** kotlinx-coroutines' ChannelFlowOperator under a shrunk name: a FlowImpl over an upstream flow. */
public abstract class ChannelFlow extends FlowImpl {
    public final Flow flow;

    protected ChannelFlow(Flow flow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.flow = flow;
    }

    /** The same upstream flow with another context, capacity and overflow policy. */
    public abstract FlowImpl withContext(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);
}
