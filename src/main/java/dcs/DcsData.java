package dcs;

import android.util.Base64;

/**
 * The DCS payload of the last start that carried one ("dcs_data", Base64).
 */
public abstract class DcsData {
    public static volatile byte[] data;

    /** The bytes of a Base64 text; null when it is not Base64. */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
