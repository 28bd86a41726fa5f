/*
 * Provides a NO_OWNER marker symbol and a helper that clears a SuspendSemaphore's owner.
 */
package app.semaphore;

import kotlinx.coroutines.internal.Symbol;

public abstract class SemaphoreUtil {
    public static final Symbol NO_OWNER = new Symbol("NO_OWNER");

    public static void clearOwner(AsrEngine asrEngine) {
        ((SuspendSemaphore) asrEngine).setOwner(null);
    }
}
