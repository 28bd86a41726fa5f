/*
 * Lowercase hex digits indexed by nibble value, so index 10 gives 'a'.
 */
package app.speechutil;

public abstract class HexUtil {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
}
