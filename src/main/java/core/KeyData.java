package core;

import java.util.HashMap;

/**
 * A key map of a given kind; kind 1 holds the SDK init keys (pid, device_id, log_level, ...).
 */
public final class KeyData {
    public final int kind;
    public HashMap<String, String> keyMap;

    public KeyData(int kind) {
        this.kind = kind;
    }
}
