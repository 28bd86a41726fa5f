/*
 * Asks the given context whether camera or microphone permission is currently granted, comparing
 * each result with PackageManager.PERMISSION_GRANTED.
 */
package com.baidu.rtc.base.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app holds the capture permissions a room needs.
 */
public class PermissionUtil {

    /**
     * Returns false for any permission not granted, including one never requested; nothing here
     * prompts the user.
     */
    public static boolean checkCameraPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkAudioPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
