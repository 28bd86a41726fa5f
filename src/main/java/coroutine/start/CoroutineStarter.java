/*
 * Starts a coroutine from a two-argument suspend lambda: it builds the coroutine without a
 * dispatcher, wraps it with the context's interceptor, and resumes it with Unit in a way that
 * respects cancellation. Any throwable raised while starting is unwrapped from DispatchException,
 * reported to the completion coroutine as a failure, and then rethrown unchecked.
 */
package coroutine.start;

import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.DispatchException;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {
    public static final void startCoroutine(final Function2 function, final AbstractCoroutine receiver, final AbstractCoroutine completion) {
        try {
            final Continuation initialResult = IntrinsicsKt.createCoroutineUnintercepted(function, receiver, completion);
            Continuation result = IntrinsicsKt.intercepted(initialResult);
            DispatchedContinuationKt.resumeCancellableWith(result, Unit.INSTANCE);
        } catch (Throwable e) {
            Throwable cause = e;
            // A DispatchException wraps the error the dispatcher itself raised, so the completion
            // receives the inner cause instead of the wrapper.
            if (cause instanceof DispatchException) {
                cause = ((DispatchException) cause).getCause();
            }
            completion.resumeWith(ResultKt.createFailure(cause));
            // sneakyThrow throws the cause itself, so this statement never completes normally; the
            // throw keyword only satisfies the compiler.
            throw sneakyThrow(cause);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
