/*
 * Declares static native entry points whose bodies come from a native library. The class holds no
 * Java state. Calling any of these methods before the library providing them is loaded throws
 * UnsatisfiedLinkError.
 */
package com.baidu.algota;

public abstract class OtaServiceJNI {
    public static native int nativeCancelDownloader();

    public static native String nativeGetModelPoolPath();

    public static native void nativeInitNetwork();

    public static native void nativeSetCuid(String str);

    public static native void nativeSetErrorCode(int i);

    public static native void nativeSetModule(String str);

    public static native int nativeSetPath(String str);

    public static native void nativeSetPid(int i);

    public static native void nativeSetPlat(String str);

    public static native void nativeSetUrl(String str);

    public static native int nativeStart();

    public static native int setAlgType(String str, String str2);

    public static native void setExternal(String str);

    public static native void setLogLevel(int i);
}
