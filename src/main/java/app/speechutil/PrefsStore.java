/*
 * Stores integer settings in one SharedPreferences file whose name is the lowercase hex MD5 digest
 * of a fixed string, computed once when the class loads. saveInt opens that file in mode 0, the
 * private mode, writes one key and commits synchronously, ignoring the boolean result.
 */
package app.speechutil;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class PrefsStore {
    public static final String PREFS_NAME = md5("bdvrsetting");

    public static void saveInt(Context context, String key, int value) {
        Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Runs during static initialisation of PREFS_NAME, so if MD5 were unavailable the
     * RuntimeException would stop the class from loading.
     */
    private static String md5(String content) {
        String result ="";
        try {
            // getBytes without an argument uses the platform default charset.
            byte[] btInput = content.getBytes();
            char[] strDigits = HexUtil.HEX_DIGITS;
        /** 获得MD5摘要算法的 MessageDigest 对象 */
        MessageDigest mdInst = MessageDigest.getInstance("MD5");
        /** 使用指定的字节更新摘要 */
        mdInst.reset();
        mdInst.update(btInput);
        /** 获得摘要 */
        byte[] md = mdInst.digest();
        /** 把摘要转换成十六进制的字符串形式 */
        StringBuilder stringBuilder = new StringBuilder();
            for (byte byteResult : md) {
                // Masking with 0xFF turns negative bytes into 0..255, and one-digit results get a
                // leading zero, e.g. byte 10 gives "a" then "0a", so the 16-byte digest always
                // becomes 32 characters.
                String hexString = Integer.toHexString(byteResult & 0xFF);
                if (hexString.length() == 1) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(hexString).append("");
            }
            result = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
