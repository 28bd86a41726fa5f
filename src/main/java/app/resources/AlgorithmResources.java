package app.resources;

import java.util.HashMap;

/** The speech models under OTA and, per algorithm, the model used when no copy is on disk. */
public final class AlgorithmResources {
    public static final ModelNameMap modelNames = new ModelNameMap();
    public static final HashMap<String, String> defaultPaths = new HashMap<>();

    static {
        for (String name : modelNames.keySet()) {
            defaultPaths.put(name, "asset:///" + modelNames.get(name));
        }
    }
}
