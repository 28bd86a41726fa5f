package speech.asr;

import core.KeyData;

import java.util.HashMap;

/**
 * Parameters of AsrManager.init: the caller's key map, and the base, algorithm-resource and device
 * maps init fills in.
 */
public final class InitParams {
    public HashMap params;
    public HashMap baseParams;
    public HashMap algResMap;
    public HashMap deviceParams;

    public InitParams(KeyData data) {
        this.params = data.keyMap;
    }
}
