package app.semaphore;

import Q1.x;

public abstract class SemaphoreUtil {
    public static final x NO_OWNER = new x("NO_OWNER");

    /**
     * Unchecked cast: any AsrEngine that is not a SuspendSemaphore throws ClassCastException.
     */
    public static void clearOwner(AsrEngine asrEngine) {
        ((SuspendSemaphore) asrEngine).setOwner(null);
    }
}
