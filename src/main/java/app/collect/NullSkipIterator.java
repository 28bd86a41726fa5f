/*
 * Walks a CompactList's items by index, skipping null slots, and counts itself as an active caller
 * on the list from construction until release. The bound is the list size captured at
 * construction, so items appended later are not visited. Release runs when hasNext returns false
 * or next runs past the end. If the list's needsCompact flag is set when the last active iterator
 * releases, every null slot is removed then, so indices never shift under a live iterator.
 */
package app.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a {@link CompactList}, skipping null slots. When the last active iterator
 * is done, pending null slots are removed from the list.
 */
public final class NullSkipIterator<T> implements Iterator<T> {
    public int index;
    public final CompactList<T> list;
    public boolean released;
    public final int size;

    public NullSkipIterator(CompactList<T> compactList) {
        ArrayList<T> arrayList;
        this.list = compactList;
        // Counting in at construction keeps callerCount above zero, so another iterator's release
        // cannot compact the list while this one is active.
        compactList.callerCount++;
        arrayList = compactList.items;
        this.size = arrayList.size();
    }

    public final void release() {
        ArrayList<T> arrayList;
        // This guard makes release idempotent, so calling hasNext again after it returned false
        // decrements callerCount only once.
        if (this.released) {
            return;
        }
        this.released = true;
        CompactList<T> compactList = this.list;
        compactList.callerCount--;
        if (compactList.callerCount <= 0 && compactList.needsCompact) {
            compactList.needsCompact = false;
            arrayList = compactList.items;
            // Walking backwards means each remove shifts only slots already checked. For example,
            // [a, null, null, b] removes index 2 and then index 1, giving [a, b].
            for (int size = arrayList.size() - 1; size >= 0; size--) {
                if (arrayList.get(size) == null) {
                    arrayList.remove(size);
                }
            }
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        ArrayList<T> arrayList;
        // The scan works on a local copy and never advances index, so repeated hasNext calls leave
        // the position unchanged.
        int i = this.index;
        while (i < this.size) {
            arrayList = this.list.items;
            if (arrayList.get(i) != null) {
                break;
            }
            i++;
        }
        if (i < this.size) {
            return true;
        }
        release();
        return false;
    }

    @Override // java.util.Iterator
    public final T next() {
        ArrayList<T> arrayList;
        ArrayList<T> arrayList2;
        int i = this.index;
        // The loop moves index past null slots, leaving it at the next non-null slot or at size.
        while (true) {
            arrayList2 = this.list.items;
            if (i >= this.size || arrayList2.get(i) != null) {
                break;
            }
            i++;
            this.index = i;
        }
        int i2 = this.index;
        if (i2 >= this.size) {
            release();
            throw new NoSuchElementException();
        }
        this.index = i2 + 1;
        arrayList = this.list.items;
        return arrayList.get(i2);
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
