package app.speechutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Util {
    /**
     * One shared MD5 digest; digest() resets it for the next use.
     */
    public static final MessageDigest DIGEST;

    static {
        try {
            DIGEST = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex, two characters per byte.
     */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HexUtil.HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HexUtil.HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
