package coroutine.start;

import coroutine.core.Completion;
import coroutine.core.DispatchException;

import coroutine.dispatch.ContinuationRunner;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {
    /**
     * Creates the coroutine and runs its first step right away on the intercepted continuation,
     * resuming it with Unit.
     */
    public static final void startCoroutine(final Function2 function, final Completion receiver, final Completion completion) {
        try {
            final Continuation initialResult = IntrinsicsKt.createCoroutineUnintercepted(function, receiver, completion);
            Continuation result = IntrinsicsKt.intercepted(initialResult);
            ContinuationRunner.run(Result.constructor_impl(Unit.INSTANCE), result);
        } catch (Throwable e) {
            Throwable cause = e;
            // A DispatchException is unwrapped so that completion and the caller both see the
            // underlying cause.
            if (cause instanceof DispatchException) {
                cause = ((DispatchException) cause).exception;
            }
            // The completion learns of the failure before the rethrow, even if the caller catches
            // it.
            completion.resumeWith(Result.constructor_impl(ResultKt.createFailure(cause)));
            throw sneakyThrow(cause);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
