/*
 * Logs every broadcast it receives. For the WeChat payment-result action it also logs the errCode
 * and message extras. It changes no state and sends nothing.
 */
package com.galrolin.fanshuzhinengban

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 支付结果广播接收器
 * 
 * 用于接收微信支付结果并记录日志
 */
class PaymentResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        android.util.Log.d("MainActivity", "============ MainActivity接收到支付结果广播 ============")
        android.util.Log.d("MainActivity", "接收到的Action: ${intent?.action}")
        
        if (intent?.action == "com.galrolin.fanshuzhinengban.WECHAT_PAY_RESULT") {
            // A missing errCode reads as -1, and a missing message is logged with fallback text.
            // Any other action only produces the two banner lines.
            val errCode = intent.getIntExtra("errCode", -1)
            val message = intent.getStringExtra("message")
            android.util.Log.d("MainActivity", "MainActivity收到微信支付结果: errCode=$errCode, message=${message ?: "未知错误"}")
        }
        
        android.util.Log.d("MainActivity", "============ MainActivity支付结果处理完成 ============")
    }
}
