package app.scheduling;

/** Starts the transport's pending work once the runtime is up. */
public interface Engine {
}
