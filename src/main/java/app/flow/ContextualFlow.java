/*
 * Declares fuseWith, taking a coroutine context, an int and a BufferOverflow policy and returning
 * a Flow.
 */
package app.flow;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.CoroutineContext;

public interface ContextualFlow extends Flow {
    Flow fuseWith(CoroutineContext coroutineContext, int i, BufferOverflow flowSink);
}
