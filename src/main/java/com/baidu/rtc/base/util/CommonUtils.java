/*
 * Static helpers: app data directory and foreground checks, random digit and alphanumeric strings,
 * URL encoding, lenient long parsing, a board platform lookup through the hidden SystemProperties
 * class, a HiSilicon encoder probe, zlib inflation, Base64-plus-zlib decoding and reflective
 * static calls. The helpers are independent except that decompressBase64 builds on unzip and
 * invokeStatic on getDeclaredMethod; only the board platform result is cached in a static field.
 * Most helpers catch their own failures and return a fallback such as an empty value, -1 or null
 * instead of throwing.
 */
package com.baidu.rtc.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.rtc.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.Inflater;

public class CommonUtils {

    public static final String TAG = Logger.TAG_PREFIX + "base";
    private static final int BUFFER_SIZE = 1024;

    /**
     * Creates the brtc_data folder under the app's internal files directory on first use; the
     * returned path ends in a slash so callers can append file names.
     */
    public static String getDataDir(Context context) {
        String basePath = context.getApplicationContext().getFilesDir().getAbsolutePath();
        String path = basePath + "/brtc_data/";
        File brtcDataDir = new File(path);
        if (!brtcDataDir.exists()) {
            brtcDataDir.mkdirs();
        }
        return path;
    }

    /**
     * Foreground only when a running process named exactly like the package has
     * IMPORTANCE_FOREGROUND; a secondary process such as "pkg:remote" never matches, and a null
     * process list counts as background.
     */
    public static boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * length is unboxed, so null throws; length 4 gives four independent picks from 0-9, such as
     * "0371", keeping leading zeros.
     */
    public static String randomDigits(Integer length) {
        char[] chars = "0123456789".toCharArray();
        Random random = new Random();
        StringBuilder digits = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            digits.append(c);
        }
        return digits.toString();
    }

    /**
     * Same scheme as randomDigits over a 62-character alphabet of digits and lower- and upper-case
     * letters.
     */
    public static String randomAlphanumeric(Integer length) {
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        char[] chars = digits.toCharArray();
        Random random = new Random();
        StringBuilder digitsAlphanumeric = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            digitsAlphanumeric.append(c);
        }
        return digitsAlphanumeric.toString();
    }

    public static String urlEncode(String src) {
        try {
            src = URLEncoder.encode(src, "UTF-8");
            // URLEncoder does form encoding; these replacements turn it into plain percent
            // encoding, so "a b(c)" goes from "a+b%28c%29" to "a%20b(c)".
            src = src.replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
        }
        return src;
    }

    /**
     * Returns -1 for null, empty or unparsable text, so the string "-1" and a failure look alike;
     * "12a" logs the format error and gives -1.
     */
    public static long parseLongOrDefault(String valueString) {
        long id = -1;
        if (!TextUtils.isEmpty(valueString)) {
            try {
                id = Long.valueOf(valueString);
            } catch (NumberFormatException e) {
                Logger.e(TAG, "number format fault:" + e.getMessage());
            }
        }
        return id;
    }

    /**
     * Cached board platform; null means not looked up yet, and the empty string is cached on
     * failure so the reflective lookup is not repeated.
     */
    private static String boardPlatform;
    public static String getBoardPlatform() {
        if (boardPlatform != null) {
            return boardPlatform;
        }

        try {
            // Reads the ro.board.platform property by reflection on the hidden
            // SystemProperties.get(String).
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class[]{String.class});
            Object value = method.invoke(null, new Object[]{"ro.board.platform"});
            boardPlatform = value != null ? (String) value : "";
        } catch (Exception e) {
            boardPlatform = "";
        } catch (Throwable e) {
            boardPlatform = "";
            throw e;
        }
        return boardPlatform;
    }


    /**
     * Scans all codecs for an encoder whose name starts with "OMX.hisi."; entries whose info
     * cannot be read are logged and skipped.
     */
    public static boolean hasHisiEncoder() {
        boolean hasHisiEncoder = false;
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logger.e(CommonUtils.TAG,
                        "Cannot retrieve encoder codec info", e);
            }
            if (info == null || !info.isEncoder()) {
                continue;
            }
            // Check if this is HiSilicon encoder.
            if (info.getName().startsWith("OMX.hisi.")) {
                hasHisiEncoder = true;
                break;
            }
        }
        return hasHisiEncoder;
    }

    /**
     * Returns null, not an empty array, for a null or empty list; a null element throws when
     * unboxed.
     */
    public static int[] toIntArray(ArrayList<Integer> integerList) {
        int[] ret = null;
        if (integerList != null && integerList.size() > 0) {
            ret = new int[integerList.size()];
            int i = 0;
            for (Integer value : integerList) {
                ret[i++] = value;
            }
        }
        return ret;
    }

    /**
     * Expects zlib-wrapped data, since the Inflater uses default settings; returns the inflated
     * bytes, the part inflated so far when input runs out or a preset dictionary is needed, or an
     * empty array when inflation throws.
     */
    public static byte[] unzip(byte[] data) {
        Inflater decompressor = new Inflater();
        decompressor.setInput(data);

        // Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1);

        byte[] buf = new byte[BUFFER_SIZE];
        byte[] input = new byte[0];
        try {
            // Decompress the data
            while (!decompressor.finished()) {
                int count = decompressor.inflate(buf);
                // Without this check a truncated stream would make inflate return 0 on every pass
                // and the loop would never end.
                if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                    // Input is exhausted or a preset dictionary is required.
                    break;
                }
                bos.write(buf, 0, count);
            }
            input = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // end() frees the Inflater's native memory on every path.
            decompressor.end();
        }
        return input;
    }

    /**
     * Calls a static method by class name, making it accessible first; null comes back both on any
     * logged failure and when the method itself returns null or is void.
     */
    public static Object invokeStatic(String className, String methodName, Class[] args, Object[] argsValue) {
        Object result = null;
        try {
            Class<?> clazz = Class.forName(className);
            Method method = getDeclaredMethod(clazz, methodName, args);
            if (method != null) {
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                // The null receiver works only for static methods; an instance method fails here
                // and is logged.
                result = method.invoke(null, argsValue);
            } else {
                Logger.e(TAG, "not found " + methodName + " method");
            }
        } catch (Exception e) {
            Logger.e(TAG, "invoke " + methodName + " method failed: " + e);
        }
        return result;
    }

    // Walks up the class hierarchy until a public method matches; null if none does.
    private static Method getDeclaredMethod(Class<?> clazz, String methodName, Class[] args) {
        Method method = null;
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                method = clazz.getMethod(methodName, args);
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return method;
    }

    /**
     * Base64-decodes with default Android flags, inflates through unzip and reads the bytes as
     * UTF-8; empty input or any failure gives the empty string, and truncated zlib data gives
     * whatever text was inflated.
     */
    public static String decompressBase64(String input) {
        String output = "";
        try {
            if (!TextUtils.isEmpty(input)) {
                byte[] compresedByte = android.util.Base64.decode(input, Base64.DEFAULT);
                byte[] decompresedByte = CommonUtils.unzip(compresedByte);
                output = new String(decompresedByte, 0, decompresedByte.length, "UTF-8");
                Logger.d(CommonUtils.TAG, "unZipBase64Bytes, input:" + input.length() + ",output:" + output.length());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }
}
