// Stand-in for the WebRTC engine's MediaConstraints (scrambled name: ke = mandatory).
package com.quavito;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * This stub has only the mandatory list; WebRTC also has an optional one.
     */
    public final List<KeyValuePair> ke = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : ke) {
            if (pair.key.equals(key)) {
                return "true".equals(pair.value);
            }
        }
        return false;
    }
}
