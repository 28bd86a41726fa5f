package app.semaphore;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * kotlinx-coroutines' MutexImpl under shrunk names: its owner (NO_OWNER while unlocked, null while locked without
 * an owner) behind updater, and setOwner, which unlocks.
 */
public class SuspendSemaphore implements AsrEngine {
    public static final AtomicReferenceFieldUpdater<SuspendSemaphore, Object> updater =
            AtomicReferenceFieldUpdater.newUpdater(SuspendSemaphore.class, Object.class, "owner");
    public volatile Object owner = SemaphoreUtil.NO_OWNER;

    /** Unlocks the mutex held by owner (null: whoever holds it). */
    public void setOwner(Object owner) {
        Object current = updater.get(this);
        if (current == SemaphoreUtil.NO_OWNER || owner != null && current != owner) {
            throw new IllegalStateException("This mutex is not locked by " + owner);
        }
        updater.set(this, SemaphoreUtil.NO_OWNER);
    }
}
