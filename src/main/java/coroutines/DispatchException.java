/*
 * Wraps what a coroutine dispatcher threw, naming that dispatcher and the coroutine context in the
 * message and keeping the throwable as cause.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

/** A dispatcher threw while dispatching or answering isDispatchNeeded. */
public final class DispatchException extends RuntimeException {
    public DispatchException(Throwable cause, CoroutineDispatcher dispatcher, CoroutineContext context) {
        super("Coroutine dispatcher " + dispatcher + " threw an exception, context = " + context, cause);
    }
}
