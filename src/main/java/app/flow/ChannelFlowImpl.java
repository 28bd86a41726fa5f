/*
 * Channel flow that adds only withContext, which builds a new instance over the same upstream flow
 * with the given context, int argument and overflow policy.
 */
package app.flow;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.CoroutineContext;

public final class ChannelFlowImpl extends ChannelFlow {
    public ChannelFlowImpl(Flow flow, CoroutineContext coroutineContext, int i, BufferOverflow flowSink) {
        // All arguments go unchanged to ChannelFlow.
        super(flow, coroutineContext, i, flowSink);
    }

    @Override
    public FlowImpl withContext(CoroutineContext coroutineContext, int i, BufferOverflow flowSink) {
        return new ChannelFlowImpl(this.flow, coroutineContext, i, flowSink);
    }
}
