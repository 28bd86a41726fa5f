package app.resources;

import java.util.HashMap;

/** The speech models under OTA: algorithm name to its file name (in the assets and the model folders). */
public final class ModelNameMap extends HashMap<String, String> {
    public ModelNameMap() {
        put("aec", "aec.mdl");
        put("vad", "vad.pkg");
    }
}
