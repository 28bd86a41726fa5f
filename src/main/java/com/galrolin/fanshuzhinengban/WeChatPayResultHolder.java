/*
 * Holds, in static fields, the Flutter MethodChannel and an optional Java callback that receive
 * WeChat Pay outcomes. notifyPaymentResult builds a map of success, errorCode and errorMessage. It
 * posts that map to the main looper inside a ResultDispatchRunnable, which calls sendPaymentResult
 * and then invokeMethod. It also calls the callback directly. The set and clear methods can run at
 * any time, so the channel may be gone by the time the posted task runs.
 */
package com.galrolin.fanshuzhinengban;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class WeChatPayResultHolder {
    private static final String TAG = "WeChatPayResultHolder";
    /**
     * Volatile so that a channel set or cleared on one thread is seen by the main-thread task that
     * reads it later.
     */
    private static volatile MethodChannel methodChannel;
    private static volatile PaymentResultCallback callback;
    
    // 回调接口
    public interface PaymentResultCallback {
        void onPaymentResult(int errCode, String errMsg);
    }
    
    /**
     * 设置MethodChannel
     */
    public static void setMethodChannel(MethodChannel channel) {
        methodChannel = channel;
        Log.d(TAG, "MethodChannel已设置: " + (channel != null ? "有效" : "null"));
    }
    
    /**
     * 设置回调
     */
    public static void setCallback(PaymentResultCallback cb) {
        callback = cb;
        Log.d(TAG, "Callback已设置: " + (cb != null ? "有效" : "null"));
    }
    
    /**
     * 发送支付结果
     */
    public static void sendPaymentResult(HashMap<String, Object> result) {
        dispatchPaymentResult(result);
    }

    public static void clearMethodChannel() {
        methodChannel = null;
        Log.d(TAG, "MethodChannel已清除");
    }

    public static void clearCallback() {
        callback = null;
        Log.d(TAG, "Callback已清除");
    }

    /**
     * Reads methodChannel again when the posted task runs, because it may have been cleared after
     * posting. The null branch and the catch only log, so a lost result is not retried.
     */
    private static void dispatchPaymentResult(Map<String, Object> result) {
        try {
            if (methodChannel != null) {
                methodChannel.invokeMethod("onPaymentResult", result);
                Log.d(TAG, "✅ MethodChannel发送成功");
            } else {
                Log.e(TAG, "❌ MethodChannel在主线程上变为null");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ MethodChannel发送失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 通知支付结果
     */
    public static void notifyPaymentResult(int errCode, String errMsg) {
        Log.d(TAG, "============ 开始通知支付结果 ============");
        Log.d(TAG, "errCode: " + errCode + ", message: " + errMsg);
        Log.d(TAG, "MethodChannel状态: " + (methodChannel != null ? "有效" : "null"));
        Log.d(TAG, "Callback状态: " + (callback != null ? "有效" : "null"));
        
        // 方法1：通过MethodChannel通知（在主线程上发送）
        if (methodChannel != null) {
            try {
                // 准备数据
                HashMap<String, Object> result = new HashMap<>();
                // success is true only for errCode 0; for example, errCode -2 gives success false
                // and errorCode -2.
                result.put("success", errCode == 0);
                result.put("errorCode", errCode);
                result.put("errorMessage", errMsg);
                
                Log.d(TAG, "通过MethodChannel发送支付结果到Flutter");
                // Flutter channel calls must run on the platform main thread, so delivery is
                // posted, and this method returns before Flutter receives anything.
                new Handler(Looper.getMainLooper()).post(
                    new ResultDispatchRunnable(result, 3)
                );
            } catch (Exception e) {
                Log.e(TAG, "通过MethodChannel通知失败: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "MethodChannel为null，无法通知Flutter");
        }
        
        // 方法2：通过Callback通知
        if (callback != null) {
            try {
                Log.d(TAG, "通过Callback通知支付结果");
                callback.onPaymentResult(errCode, errMsg);
                Log.d(TAG, "✅ Callback通知成功");
            } catch (Exception e) {
                Log.e(TAG, "❌ Callback通知失败: " + e.getMessage(), e);
            }
        }
        
        Log.d(TAG, "============ 支付结果通知完成 ============");
    }
}
