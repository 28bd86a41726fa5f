/*
 * Splits a CharSequence lazily at the characters matched by the strategy's SeparatorMatcher.
 * hasNext computes one piece ahead and next hands it out. offset holds where the next search
 * starts, or -1 once the end of the input has been consumed. limit caps how many pieces are
 * produced, with the last piece taking the rest of the input.
 */
package functional;

import app.media.MediaDelegate;
import checks.Checks;
import enums.EnumUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the pieces of a CharSequence split at the separators of a strategy.
 * 将CharSequence按分隔符切割。
 * State values: 1 ready, 2 not ready, 3 done, 4 failed.
 */
public final class SplitterIterator implements Iterator {
    public String nextElement;
    public final MediaDelegate strategy;
    public int state;
    public int offset;
    public final CharPredicate trimmer;
    public int limit;
    public final CharSequence toSplit;

    public SplitterIterator(MediaDelegate strategy, Splitter splitter, CharSequence toSplit) {
        this.strategy = strategy;
        this.state = 2;
        this.offset = 0;
        this.trimmer = splitter.trimmer;
        this.limit = splitter.limited;
        this.toSplit = toSplit;
    }

    @Override
    public boolean hasNext() {
        int state = this.state;
        // State 4 is set when computing begins and is replaced only on a normal finish. Seeing it
        // here means an earlier computation threw, and the iterator refuses further use.
        if (state == 4) {
            throw new IllegalStateException();
        }
        int ordinal = EnumUtils.ordinal(state);
        if (ordinal == 0) {
            // ready
            return true;
        }
        if (ordinal == 2) {
            // done
            return false;
        }
        this.state = 4;
        int nextStart = this.offset;
        String result;
        while (true) {
            int separatorPosition = this.offset;
            // -1 means the piece ending at the input end has already been produced, so state
            // becomes 3 and hasNext returns false.
            if (separatorPosition == -1) {
                this.state = 3;
                result = null;
                break;
            }
            SeparatorMatcher separator = (SeparatorMatcher) strategy.delegate;
            int length = toSplit.length();
            // Here offset is at most length: it is 0, a found separator index plus one, or the -1
            // handled above.
            Checks.checkPositionIndex(separatorPosition, length);
            // find the next separator from the current offset
            while (true) {
                // A linear scan for the first matching character at or after offset; reaching the
                // end gives -1.
                if (separatorPosition >= length) {
                    separatorPosition = -1;
                    break;
                }
                if (separator.matches(toSplit.charAt(separatorPosition))) {
                    break;
                }
                separatorPosition++;
            }
            // With no separator left, the piece runs to the end and offset becomes -1. With a
            // comma matcher, "a,,b" gives a, an empty string, then b; "" gives one empty string.
            if (separatorPosition == -1) {
                separatorPosition = toSplit.length();
                this.offset = -1;
            } else {
                this.offset = separatorPosition + 1;
            }
            int endOfSeparator = this.offset;
            if (endOfSeparator == nextStart) {
                ++endOfSeparator;
                this.offset = endOfSeparator;
                if (endOfSeparator > toSplit.length()) {
                    this.offset = -1;
                }
                continue;
            }
            // With limit 1, the current piece takes the rest of the input, separators included.
            // For example, limit 2 on "a,b,c" gives a, then "b,c".
            if (this.limit == 1) {
                separatorPosition = toSplit.length();
                this.offset = -1;
            } else {
                --this.limit;
            }
            result = toSplit.subSequence(nextStart, separatorPosition).toString();
            break;
        }
        nextElement = result;
        if (this.state != 3) {
            this.state = 1;
            return true;
        }
        return false;
    }

    @Override
    public Object next() {
        // The piece is computed by hasNext. Setting state back to 2 makes the next hasNext compute
        // a fresh one, and clearing nextElement drops this iterator's reference to the returned
        // string.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        state = 2;
        String result = this.nextElement;
        this.nextElement = null;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
