package L1;

import Q1.v_2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.internal.Symbol;

/** kotlinx-coroutines' CancellableContinuationImpl with its shrunk names (e context, c resume mode, A resumeImpl). */
public class h extends CancellableContinuationImpl<Object> implements f, z0_2 {
    public final CoroutineContext e;
    public final int c;

    public h(Continuation delegate, int resumeMode) {
        super(delegate, resumeMode);
        this.e = getContext();
        this.c = resumeMode;
    }

    @Override
    public void a(v_2 segment, int index) {
        invokeOnCancellation(cause -> {
            segment.g(index, e);
            return Unit.INSTANCE;
        });
    }

    @Override
    public Symbol c(Object value, Function3 onCancellation) {
        return (Symbol) tryResume(value, null, onCancellation);
    }

    @Override
    public void d(Object value, Function3 onCancellation) {
        resume(value, onCancellation);
    }

    /** Resumes with value; mode is this continuation's own resume mode (c), the one the resume uses. */
    public void A(Object value, int mode, Function3 onCancellation) {
        resume(value, onCancellation);
    }

    @Override
    public void i(Object token) {
        completeResume(token);
    }
}
