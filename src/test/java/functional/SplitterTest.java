/*
 * Checks splitting through a MediaDelegate that wraps a SeparatorMatcher. Also checks that a
 * SplitterIterator whose delegate holds something else fails with ClassCastException and then
 * refuses further use.
 */
package functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.media.MediaDelegate;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class SplitterTest {
    @Test
    public void everySeparatorSplitsAndEmptyPiecesAreKept() {
        Splitter splitter = new Splitter(new MediaDelegate(new SeparatorMatcher(',')));
        // Every comma separates, so a,b,,c, gives five pieces, two of them empty, and the empty
        // string gives one empty piece.
        assertEquals(Arrays.asList("a", "b", "", "c", ""), splitter.split("a,b,,c,"));
        assertEquals(Collections.singletonList(""), splitter.split(""));
    }

    @Test
    public void anIteratorWhoseStrategyFailedCannotResume() {
        MediaDelegate notAMatcher = new MediaDelegate("not a matcher");
        SplitterIterator pieces = new SplitterIterator(notAMatcher, new Splitter(notAMatcher), "a,b");
        assertThrows(ClassCastException.class, pieces::hasNext);
        assertThrows(IllegalStateException.class, pieces::hasNext);
    }
}
