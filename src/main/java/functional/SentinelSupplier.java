package functional;

import androidx.media3.exoplayer.analytics.DefaultPlaybackSessionManager;

/**
 * Supplier whose type 0 is a sentinel that must never be asked for a value.
 */
public final class SentinelSupplier implements Supplier {

    public final int type;

    public SentinelSupplier(int type) {
        this.type = type;
    }

    @Override
    public Object get() {
        switch(this.type) {
            // Type 0 marks a consumed LazySupplier delegate; asking it for a value is an error.
            case 0:
                throw new IllegalStateException();
            default:
                return DefaultPlaybackSessionManager.a();
        }
    }
}
