package app.flow;

import app.channel.FlowSink;
import app.flowcore.Flow;

import kotlin.coroutines.CoroutineContext;

public interface ContextualFlow extends Flow {
    /**
     * Merges the given context, int setting and sink into this flow.
     */
    Flow fuseWith(CoroutineContext coroutineContext, int i, FlowSink flowSink);
}
