package functional;

import java.io.Serializable;

/**
 * Calls the delegate at most once, on the first successful get, and returns that result
 * afterwards, even null.
 */
public final class MemoizedSupplier implements Supplier, Serializable {
    public final Supplier delegate;
    private static final long serialVersionUID = 0L;
    /**
     * Transient, so a deserialized copy calls the delegate again.
     */
    public transient volatile boolean initialized;
    // "value" does not need to be volatile; visibility piggy-backs
    // on volatile read of "initialized".
    public transient Object value;

    public MemoizedSupplier(Supplier delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get() {
        // A 2-field variant of Double Checked Locking.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // If the delegate throws, initialized stays false and the next get retries.
                    Object t = delegate.get();
                    value = t;
                    // Must come after the write of value, so that a reader seeing true also sees
                    // the value.
                    initialized = true;
                    return t;
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        Object delegate = initialized ? ("<supplier that returned " + value + ">") : this.delegate;
        return "Suppliers.memoize(" + delegate + ")";
    }
}
