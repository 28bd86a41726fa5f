package Q1;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.CoroutineContext;

/**
 * kotlinx-coroutines' Segment under its shrunk names: one node of a waiter queue with its id (c), slot count (f),
 * per-slot cancellation (g) and the count of cleaned slots (h).
 */
public abstract class v_2 {
    public final long c;
    public final v_2 prev;
    /** Cleaned slots, plus the pointers to this segment in the bits from 16 up. */
    public final AtomicInteger cleanedAndPointers;

    public v_2(long id, v_2 prev, int pointers) {
        this.c = id;
        this.prev = prev;
        this.cleanedAndPointers = new AtomicInteger(pointers << 16);
    }

    public abstract int f();

    public abstract void g(int index, CoroutineContext context);

    /** One more slot of this segment is cleaned. */
    public final void h() {
        cleanedAndPointers.incrementAndGet();
    }
}
