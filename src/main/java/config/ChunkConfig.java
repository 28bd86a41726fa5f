package config;

/**
 * Optional parts of the SDK found at start-up.
 */
public class ChunkConfig {
    /** The video super-resolution implementation, when the build has one. */
    public static Class<?> frameSrClass;
}
