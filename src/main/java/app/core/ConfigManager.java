package app.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The switches of the current server config by name, and the listener told when one changes.
 */
public final class ConfigManager {
    public interface Listener {
        void onConfigChanged(ConfigChange change);
    }

    /** The folder the config file is kept in; set when its path is first asked for. */
    public static String rootDir = "";

    public final Map<String, ConfigChange> configs = new ConcurrentHashMap<>();
    public final Map<String, Listener> listeners = new ConcurrentHashMap<>();

    public void update(String name, ConfigChange change) {
        configs.put(name, change);
        Listener listener = listeners.get(name);
        if (listener != null) {
            listener.onConfigChanged(change);
        }
    }
}
