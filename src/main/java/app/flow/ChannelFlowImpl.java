package app.flow;

import app.channel.FlowSink;
import app.flowcore.Flow;

import kotlin.coroutines.CoroutineContext;

public final class ChannelFlowImpl extends ChannelFlow {
    public ChannelFlowImpl(Flow flow, CoroutineContext coroutineContext, int i, FlowSink flowSink) {
        super(flow, coroutineContext, i, flowSink);
    }

    /**
     * Returns a new instance over the same upstream flow. This one is left unchanged.
     */
    @Override
    public FlowImpl withContext(CoroutineContext coroutineContext, int i, FlowSink flowSink) {
        return new ChannelFlowImpl(this.flow, coroutineContext, i, flowSink);
    }
}
