package app.ota;

/**
 * The speech-model OTA manager as the audio code sees it.
 */
public interface AlgorithmManager {
    /** The echo canceller could not start with the current model (code 10044). */
    void onAecInitFailed(int code);
}
