package app.config;

/**
 * Switches of the audio front end that feeds the mic server.
 */
public final class AudioConfig {
    public static final AudioConfig INSTANCE = new AudioConfig();

    /** Whether fed audio goes through automatic gain control. */
    public volatile boolean agcEnabled;
}
