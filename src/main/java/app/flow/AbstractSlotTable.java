package app.flow;

import app.flowcore.Slot;

/**
 * Bare public state. Nothing here keeps size or nextIndex within the bounds of slots.
 */
public abstract class AbstractSlotTable {
    public int size;
    public Slot[] slots;
    public int nextIndex;
}
