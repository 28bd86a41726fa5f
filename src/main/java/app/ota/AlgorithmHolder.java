package app.ota;

/**
 * Holds the speech-model OTA manager: the one kind-0 OtaManager (also named OtaHolder.instance and
 * ota.OtaEngine.INSTANCE).
 */
public abstract class AlgorithmHolder {
    public static final OtaManager instance = new OtaManager();

    public static AlgorithmManager get() {
        return instance;
    }
}
