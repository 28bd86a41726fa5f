package app.agent;

/** The statistics agent in use (current); a state below 1 means it is not started or has shut down. */
public final class Agent {
    public static volatile Agent current = new Agent();
    public volatile int state;
}
