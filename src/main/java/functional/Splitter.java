package functional;

import app.media.MediaDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Extracts non-overlapping substrings from an input string at the separators found by its strategy.
 * 从输入字符串中提取不重叠的子字符串
 */
public final class Splitter {
    public final CharPredicate trimmer;
    public final MediaDelegate strategy;
    public final int limited;

    public Splitter(MediaDelegate strategy) {
        this.strategy = strategy;
        this.trimmer = CharPredicate.NONE;
        // No limit by default, so every separator splits.
        this.limited = Integer.MAX_VALUE;
    }

    /**
     * Splits {@code sequence} into string components and returns them as an immutable list.
     *
     * @return an immutable {@code List} of the segments split from the parameter
     */
    public List<String> split(CharSequence v) {
        // Null input throws at once, before any iteration.
        Objects.requireNonNull(v);
        SplitterIterator splitResult = new SplitterIterator(
                this.strategy,
                this,
                v
        );
        ArrayList<String> result = new ArrayList<>();
        while (splitResult.hasNext()) {
            result.add((String) splitResult.next());
        }
        // Callers cannot modify the result. Empty input still yields one empty string.
        return Collections.unmodifiableList(result);
    }
}
