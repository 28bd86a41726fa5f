package app.ota;

/**
 * Holds the speech-model OTA manager; null until one is registered.
 */
public abstract class AlgorithmHolder {
    public static volatile AlgorithmManager instance;

    public static AlgorithmManager get() {
        return instance;
    }
}
