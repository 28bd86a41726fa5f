package common;

/** What a log line shows in place of a value it must not reveal. */
public abstract class LogMask {
    public static final String MASK = "***";
}
