// Stand-in for Play Billing's internal immutable list (com.google.android.gms.internal.play_billing.zzbt).
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Read-only list over a wrapped list; zzk() gives an empty one.
 */
public final class zzbt<E> extends AbstractList<E> {
    private final List<E> items;

    private zzbt(List<E> items) {
        this.items = items;
    }

    /** The empty list. */
    public static <E> zzbt<E> zzk() {
        return new zzbt<>(Arrays.asList());
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
