/*
 * Converts between byte arrays and 16-bit little-endian samples, copies byte ranges, and reads the
 * active network from ConnectivityManager to report a type code or a connected flag. The to*
 * methods and getNetworkState only forward to their counterparts. Both network lookups go through
 * activeNetwork, so a missing service, no active network and an unconnected network all read as 0.
 */
package app.speechutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * 16-bit little-endian PCM conversions and network state lookups.
 */
public abstract class ArrayUtil {
    /**
     * This is the same compiled Pattern object as PatternUtil's, not a copy.
     */
    public static final Pattern pattern = PatternUtil.pattern;

    public static short[] bytesToShorts(byte[] bytes, int offset, int length) {
        // Each sample takes two bytes, so an odd length drops its last byte; there is no bounds
        // check beyond the array's own.
        short[] shorts = new short[length / 2];
        for (int i = 0; i < shorts.length; i++) {
            // The low byte comes first and is masked so its sign does not spread, while the high
            // byte keeps its sign: bytes 0x34, 0x12 give 0x1234, and 0x00, 0x80 give -32768.
            shorts[i] = (short) ((bytes[offset + 2 * i] & 0xff) | (bytes[offset + 2 * i + 1] << 8));
        }
        return shorts;
    }

    public static short[] toShortArray(byte[] bytes, int offset, int length) {
        return bytesToShorts(bytes, offset, length);
    }

    public static byte[] shortsToBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            // The casts keep the low 8 bits of each half, so -2 (0xFFFE) becomes 0xFE and then
            // 0xFF.
            bytes[2 * i] = (byte) shorts[i];
            bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        return bytes;
    }

    public static byte[] toByteArray(short[] shorts) {
        return shortsToBytes(shorts);
    }

    public static byte[] slice(byte[] bytes, int offset, int length) {
        // A range past the array's end comes back padded with zeros; an offset past the end or a
        // negative length throws.
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /**
     * 0 no connection, 1 2G, 2 3G, 3 4G, 4 Wi-Fi, 5 5G; a connection of another kind gives 0.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 4;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * 0 when no network is available, 1 when one is connected.
     */
    public static int getNetworkStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() ? 1 : 0;
    }

    /**
     * The network type code as getNetworkType gives it.
     */
    public static int getNetworkState(Context context) {
        return getNetworkType(context);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
