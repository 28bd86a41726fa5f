package app.semaphore;

import kotlinx.coroutines.internal.Symbol;

/** The semaphore constants of kotlinx-coroutines under a shrunk name: slots per segment, the cancelled-slot mark. */
public final class LogCacheManager {
    public static final int SEGMENT_SIZE = 16;
    public static final Symbol CANCELLED = new Symbol("CANCELLED");
}
