/*
 * Creates one shared KeyData with a FallbackHelper delegate once, at class load.
 */
package app.log;

import app.common.KeyData;
import app.support.FallbackHelper;

public abstract class LogHolder {
    public static final KeyData logger;

    static {
        KeyData keyData = new KeyData(5);
        keyData.delegate = new FallbackHelper(9);
        logger = keyData;
    }
}
