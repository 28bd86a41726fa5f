/*
 * Holds the process-wide ConfigManager whose switches readers look up by name.
 */
package app.core;

public abstract class ConfigHolder {
    public static final ConfigManager manager = new ConfigManager();
}
