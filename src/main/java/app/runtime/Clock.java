package app.runtime;

/** A time source in milliseconds (wall time or uptime). */
public interface Clock {
    long getTime();
}
