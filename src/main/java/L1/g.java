package L1;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** A shrunk lambda: a cancellation handler (cause, value, context) that hands the cause to action. */
public final class g implements Function3 {
    public final Function1 action;

    public g(Function1 action, int kind) {
        this.action = action;
    }

    @Override
    public Object invoke(Object cause, Object value, Object context) {
        action.invoke(cause);
        return Unit.INSTANCE;
    }
}
