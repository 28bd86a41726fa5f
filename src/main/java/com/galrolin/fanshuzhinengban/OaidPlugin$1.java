package com.galrolin.fanshuzhinengban;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.oaid.IdCallback;
import io.flutter.plugin.common.MethodChannel;

/**
 * The IdProvider's answer for one pending OAID request. Providers may answer on any thread, so the
 * result is answered on the main thread (ResultDispatchRunnable selector 0).
 */
public final class OaidPlugin$1 implements IdCallback {
    private final MethodChannel.Result result;

    OaidPlugin$1(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void onOAIDGetComplete(String oaid) {
        OaidPlugin.oaid = oaid == null ? "" : oaid;
        new Handler(Looper.getMainLooper()).post(new ResultDispatchRunnable(result, 0));
    }

    @Override
    public void onOAIDGetError(Exception error) {
        // No id on this device: Flutter gets the last id read, "" when none was.
        Log.w("OaidPlugin", "OAID获取失败: " + error.getMessage());
        new Handler(Looper.getMainLooper()).post(new ResultDispatchRunnable(result, 0));
    }

    public static void deliverResult(MethodChannel.Result result) {
        result.success(OaidPlugin.oaid);
    }
}
