/*
 * Cancellation exception that carries the collector whose flow is being stopped, with a fixed
 * message and no recorded stack trace.
 */
package app.flow;

import java.util.concurrent.CancellationException;

/** Used to control the early cancellation of a flow.
 */
public final class AbortFlowException extends CancellationException {
    /**
     * Transient, so the collector is dropped if the exception is serialized.
     */
    public final transient kotlinx.coroutines.flow.FlowCollector collector;

    public AbortFlowException(kotlinx.coroutines.flow.FlowCollector collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }

    @Override
    public Throwable fillInStackTrace() {
        // Sets an empty trace and skips the stack walk, so creating this exception stays cheap.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
