package app.collect;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterating never shrinks the list. Null slots stay until the last active iterator releases while
 * needsCompact is set.
 */
public final class CompactList<T> implements Iterable<T> {
    // number of iterators that have not finished yet
    public int callerCount;
    // set when null slots should be removed once no iterator is active
    public boolean needsCompact;
    public final ArrayList<T> items = new ArrayList<>();

    @Override // java.lang.Iterable
    public final Iterator<T> iterator() {
        return new NullSkipIterator<>(this);
    }
}
