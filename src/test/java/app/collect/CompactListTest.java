/*
 * `CompactList` iteration skips null slots, but compaction waits until no iterator is active. The
 * nested for-each ends while `outer` is still open, so all 4 slots stay. Draining `outer` removes
 * the nulls and clears `needsCompact`.
 */
package app.collect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CompactListTest {
    @Test
    public void iterationSkipsNullsAndTheLastIteratorCompacts() {
        CompactList<String> list = new CompactList<>();
        list.items.addAll(Arrays.asList("a", null, "b", null));
        list.needsCompact = true;

        Iterator<String> outer = list.iterator();
        List<String> seen = new ArrayList<>();
        for (String s : list) {
            seen.add(s);
        }
        assertEquals(List.of("a", "b"), seen);
        // The outer iterator is still active, so the null slots stay.
        assertEquals(4, list.items.size());

        // Running the last active iterator to its end is what triggers compaction.
        while (outer.hasNext()) {
            outer.next();
        }
        assertEquals(List.of("a", "b"), list.items);
        assertEquals(false, list.needsCompact);
    }
}
