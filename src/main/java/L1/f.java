package L1;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.internal.Symbol;

/** kotlinx-coroutines' CancellableContinuation under its shrunk names (c tryResume, d resume, i completeResume). */
public interface f extends Continuation<Object> {
    /** Claims the resume with value; the token for i, or null when the continuation is no longer active. */
    Symbol c(Object value, Function3 onCancellation);

    void d(Object value, Function3 onCancellation);

    void i(Object token);
}
