package app.ota;

import android.content.Context;

/**
 * The speech-model OTA manager as the audio code sees it.
 */
public interface AlgorithmManager {
    /** The echo canceller could not start with the current model (code 10044). */
    void onAecInitFailed(int code);

    /** Before recognition starts: settles which model files are used. */
    void init(Context context);

    /** The versions of the models in use ("name: version; ..."). */
    String getVersion();

    /** Drops the OTA-updated models, back to the built-in ones. */
    void executeRevert(Context context);
}
