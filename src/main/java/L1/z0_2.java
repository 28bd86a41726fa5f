package L1;

import Q1.v_2;

/** kotlinx-coroutines' Waiter under its shrunk names: a waiter parked in slot index of a segment. */
public interface z0_2 {
    /** On cancellation the waiter's slot in segment is cancelled. */
    void a(v_2 segment, int index);
}
