/*
 * Pairs a CoroutineContext with a Throwable. All four context operations delegate to the base
 * context, so the cause is stored but never read here. Results of plus and minusKey are the base
 * context's own, so the wrapper and its cause are not kept in them.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class CombinedContext implements CoroutineContext {
    public final CoroutineContext baseContext;
    public final Throwable cause;

    /**
     * The arguments come in the opposite order to the fields: throwable first, then the base
     * context.
     */
    public CombinedContext(Throwable th, CoroutineContext coroutineContext) {
        this.baseContext = coroutineContext;
        this.cause = th;
    }

    @Override
    public Object fold(Object obj, Function2 operation) {
        return this.baseContext.fold(obj, operation);
    }

    @Override
    public Element get(Key key) {
        return this.baseContext.get(key);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return this.baseContext.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext coroutineContext) {
        return this.baseContext.plus(coroutineContext);
    }
}
