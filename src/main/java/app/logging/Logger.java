package app.logging;

/** The statistics agent's log, as AndroidLogger writes it. */
public interface Logger {
    void error(String message);

    void errorWithCause(String message, Throwable th);

    void warn(String message);

    void logHandlerMissing();

    void debug(String message);

    void setLevel(int level);
}
