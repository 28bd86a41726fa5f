package concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Reads finished futures. */
public final class ChunkConfig {
    private ChunkConfig() {
    }

    /** The value of a future that is done, waiting through interrupts (kept for the thread); its failure as ExecutionException. */
    public static Object getDone(Future<?> future) throws ExecutionException {
        if (!future.isDone()) {
            throw new IllegalStateException("Future was expected to be done: " + future);
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
