package app.inject;

import app.provider.Provider2;

/**
 * Scopes a provided singleton instance. Also handles recursion prevention.
 *
 */
public final class ScopedProvider implements Provider2 {
    /**
     * Sentinel compared by identity marks "not yet computed", so a null result from the delegate
     * is cached like any other value.
     */
    public static final Object UNINITIALIZED = new Object();

    /**
     * Wraps a {@link FactoryProvider}.
     */
    public static Provider2 of(FactoryProvider delegate) {
        // ensure we don't double-wrap.
        if ((Object) delegate instanceof ScopedProvider) {
            return delegate;
        }
        ScopedProvider scoped = new ScopedProvider();
        // Must start as the sentinel, or get() would never call the delegate.
        scoped.instance = UNINITIALIZED;
        scoped.provider = delegate;
        return scoped;
    }

    // The delegate is released once the instance has been computed.
    public volatile FactoryProvider provider;
    public volatile Object instance;


    @Override
    public final Object get() {
        // Lock-free fast path: one volatile read, and the lock is taken only while uncomputed.
        Object localInstance = instance;

        if (localInstance == UNINITIALIZED) {
            synchronized (this) {
                // re-check the state under the lock
                localInstance = instance;
                if (localInstance == UNINITIALIZED) {
                    localInstance = provider.get();
                    // The monitor is reentrant, so a recursive get() on this thread may already
                    // have stored a value during provider.get().
                    Object computedForEmpty = instance;
                    if (computedForEmpty != UNINITIALIZED && computedForEmpty != localInstance) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning "
                                + "different results: " + computedForEmpty + " & " + localInstance + ". "
                                + "This is likely due to a circular dependency.");
                    }
                    // cache the instance and drop the delegate
                    instance = localInstance;
                    // From here on, instance never holds the sentinel, so provider is never read
                    // again and can be released.
                    provider = null;
                }
            }
        }
        return localInstance;
    }


}
