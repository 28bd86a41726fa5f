package scheduling;

import coroutines.DispatchException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

/** Hands blocks to dispatchers. */
public final class ContinuationRunner {
    private ContinuationRunner() {
    }

    /** Dispatches block; anything the dispatcher throws comes back as a DispatchException. */
    public static void safeDispatch(CoroutineDispatcher dispatcher, CoroutineContext context, Runnable block) {
        try {
            dispatcher.dispatch(context, block);
        } catch (Throwable e) {
            throw new DispatchException(e, dispatcher, context);
        }
    }
}
