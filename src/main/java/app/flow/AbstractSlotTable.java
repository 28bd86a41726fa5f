/*
 * Plain holder for a slot array plus size and nextIndex counters; no behaviour.
 */
package app.flow;

import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot;

public abstract class AbstractSlotTable {
    public int size;
    public AbstractSharedFlowSlot[] slots;
    public int nextIndex;
}
