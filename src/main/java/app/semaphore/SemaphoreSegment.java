/*
 * Fixed-size segment of atomic slots linked to a previous segment through the v_2 base; both its
 * length and its cancellation marker come from LogCacheManager.
 */
package app.semaphore;

import Q1.v_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

public final class SemaphoreSegment extends v_2 {
    /**
     * Holds LogCacheManager.SEGMENT_SIZE entries, and g overwrites an entry with CANCELLED.
     */
    public final AtomicReferenceArray slots = (AtomicReferenceArray) new AtomicReferenceArray(LogCacheManager.SEGMENT_SIZE);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public final int f() {
        return LogCacheManager.SEGMENT_SIZE;
    }

    // Marks the slot at the given index as cancelled.
    @Override
    public final void g(int index, CoroutineContext context) {
        this.slots.set(index, LogCacheManager.CANCELLED);
        // Called only after the slot is marked, so the base class's h sees the cancelled state.
        h();
    }

    @Override
    public final String toString() {
        return "SemaphoreSegment[id=" + c + ", hashCode=" + hashCode() + "]";
    }
}
