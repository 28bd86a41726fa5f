package stats;

/**
 * Times (ms since the epoch) of a session's first results as the app receives them; 0 until then.
 */
public final class ConsumeStats {
    public static volatile long finalResultTime;
    public static volatile long firstTtsTime;

    private ConsumeStats() {
    }
}
