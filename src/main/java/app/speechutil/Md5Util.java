package app.speechutil;

import app.util2.SpeechUtils;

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
        return SpeechUtils.toHex(bytes);
    }
}
