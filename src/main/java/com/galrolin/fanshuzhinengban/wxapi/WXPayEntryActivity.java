/*
 * An Activity that the WeChat Open SDK opens with a response intent. It creates and registers an
 * IWXAPI and hands the starting or new intent to handleIntent, with itself as the event handler.
 * onResp turns a pay response's errCode into a message and reports it two ways: through
 * WeChatPayResultHolder and through an app-scoped broadcast. It then finishes for every response
 * type. If the SDK rejects the starting intent or throws, the activity finishes at once.
 */
package com.galrolin.fanshuzhinengban.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.galrolin.fanshuzhinengban.WeChatPayResultHolder;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    /**
     * Created in onCreate and reused in onNewIntent, which relies on onCreate having run first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "============ WXPayEntryActivity onCreate 开始 ============");
        Log.d(TAG, "Activity被创建");

        // 创建微信API实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // The registration result is only logged; a false value does not stop intent handling.
        boolean registerResult = api.registerApp("YOUR_WECHAT_APP_ID");
        Log.d(TAG, "微信API实例创建完成，注册结果: " + registerResult);

        try {
            // 获取并处理Intent
            Intent intent = getIntent();
            Log.d(TAG, "获取到Intent: " + (intent != null ? intent.toString() : "null"));
            
            if (intent != null) {
                Log.d(TAG, "Intent Action: " + intent.getAction());
                Log.d(TAG, "Intent Data: " + intent.getData());
                Log.d(TAG, "Intent Extras: " + intent.getExtras());
            }
            
            // handleIntent calls back onReq or onResp on this activity; false means the intent was
            // not a WeChat callback.
            boolean handleResult = api.handleIntent(intent, this);
            Log.d(TAG, "微信Intent处理结果: " + handleResult);
            
            if (!handleResult) {
                Log.w(TAG, "微信SDK未能处理该Intent，可能不是微信回调");
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "处理微信回调Intent失败", e);
            finish();
        }
        
        Log.d(TAG, "============ WXPayEntryActivity onCreate 完成 ============");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "============ WXPayEntryActivity onNewIntent 开始 ============");
        Log.d(TAG, "收到新的Intent: " + (intent != null ? intent.toString() : "null"));
        
        if (intent != null) {
            Log.d(TAG, "Intent Action: " + intent.getAction());
            Log.d(TAG, "Intent Data: " + intent.getData());
            Log.d(TAG, "Intent Extras: " + intent.getExtras());
        }
        
        // Stored so that later getIntent calls return the newest intent rather than the starting
        // one.
        setIntent(intent);
        // Unlike onCreate, a false result here only logs and does not finish the activity.
        boolean handleResult = api.handleIntent(intent, this);
        Log.d(TAG, "微信Intent处理结果: " + handleResult);
        
        Log.d(TAG, "============ WXPayEntryActivity onNewIntent 完成 ============");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 请求回调
        Log.d(TAG, "微信请求回调: " + baseReq.getType());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "微信响应回调: type=" + baseResp.getType() + ", errCode=" + baseResp.errCode);
        
        // Only pay responses are reported; other response types reach finish without any
        // notification.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String message;
            
            // Each code becomes a fixed message; for example, ERR_OK, which is 0, gives 支付成功, and
            // the holder then sets success true. Codes without their own case share the message
            // 支付失败.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // 支付成功
                    message = "支付成功";
                    Log.i(TAG, "微信支付成功");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // 用户取消
                    message = "支付取消";
                    Log.i(TAG, "用户取消微信支付");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    // 拒绝授权
                    message = "支付拒绝";
                    Log.e(TAG, "微信支付被拒绝");
                    break;
                default:
                    // 其他错误
                    message = "支付失败";
                    Log.e(TAG, "微信支付失败，错误码: " + baseResp.errCode);
                    break;
            }
            
            // 通过WeChatPayResultHolder通知Flutter，包含错误码
            notifyPaymentResult(baseResp.errCode, message);
        }
        
        // Outside the type check, so every response closes this activity.
        finish();
    }
    
    /**
     * Each path sits in its own try block, so a failure in the holder still lets the broadcast go
     * out.
     */
    private void notifyPaymentResult(int errCode, String message) {
        Log.i(TAG, "============ 开始通知Flutter支付结果 ============");
        Log.i(TAG, "支付结果: " + message + ", 错误码: " + errCode);
        
        // 方法1：WeChatPayResultHolder通知
        try {
            WeChatPayResultHolder.notifyPaymentResult(errCode, message);
            Log.i(TAG, "✅ 通过WeChatPayResultHolder通知成功");
        } catch (Exception e) {
            Log.e(TAG, "通过WeChatPayResultHolder通知失败: " + e.getMessage(), e);
        }
        
        // 方法2：广播（备用）
        try {
            Intent payResultIntent = new Intent("com.galrolin.fanshuzhinengban.WECHAT_PAY_RESULT");
            payResultIntent.setPackage(getPackageName());  // 明确指定包名
            // Receivers must read the extras under the keys errCode and message, matching the
            // holder's values.
            payResultIntent.putExtra("errCode", errCode);
            payResultIntent.putExtra("message", message);
            
            Log.i(TAG, "发送备用广播: com.galrolin.fanshuzhinengban.WECHAT_PAY_RESULT");
            sendBroadcast(payResultIntent);
            Log.i(TAG, "备用广播发送完成");
        } catch (Exception e) {
            Log.e(TAG, "备用广播发送失败: " + e.getMessage(), e);
        }
        
        Log.i(TAG, "============ Flutter支付结果通知完成 ============");
    }
    
    /**
     * These lifecycle overrides only call super and log, so they add no behavior.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "WXPayEntryActivity onResume");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "WXPayEntryActivity onPause");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "WXPayEntryActivity onDestroy");
    }
}
