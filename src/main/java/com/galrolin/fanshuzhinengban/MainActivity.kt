package com.galrolin.fanshuzhinengban

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.session.MediaSession
import android.util.Log
import flutter.events.EventStreamHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter activity: registers the app's channels (one MethodCallRouter selector each) and wires
 * the WeChat pay result holder to the payment channel.
 */
class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val CHANNEL_PREFIX = "com.galrolin.fanshuzhinengban/"

        /** Channel names in MethodCallRouter selector order 0..7. */
        @JvmField
        val CHANNELS = arrayOf(
            CHANNEL_PREFIX + "wechat_pay",
            CHANNEL_PREFIX + "lock_screen_media_session",
            CHANNEL_PREFIX + "lock_screen_notification",
            CHANNEL_PREFIX + "test_notification",
            CHANNEL_PREFIX + "car_audio",
            CHANNEL_PREFIX + "oaid",
            CHANNEL_PREFIX + "wechat",
            CHANNEL_PREFIX + "app",
        )
        const val EVENTS_CHANNEL = CHANNEL_PREFIX + "events"

        const val LOCK_SCREEN_CHANNEL_ID = "lock_screen_playback"
        const val TEST_NOTIFICATION_ID = 1001
        const val FORCED_LOCK_SCREEN_NOTIFICATION_ID = 1002

        @JvmStatic
        fun onFirstChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        @JvmStatic
        fun onSecondChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        @JvmStatic
        fun onThirdChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        @JvmStatic
        fun onFourthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        @JvmStatic
        fun onFifthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        @JvmStatic
        fun onSixthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        @JvmStatic
        fun onSeventhChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        @JvmStatic
        fun onEighthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        /** ResultDispatchRunnable selector 1: ends a test lock-screen media session. */
        @JvmStatic
        fun releaseTestMediaSession(session: MediaSession) {
            session.isActive = false
            session.release()
            Log.d(TAG, "测试MediaSession已释放")
        }

        /** ResultDispatchRunnable selector 2: (re)creates the lock-screen notification channel. */
        @JvmStatic
        fun runLockScreenChannelFix(activity: MainActivity) {
            val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.deleteNotificationChannel(LOCK_SCREEN_CHANNEL_ID)
            val channel = NotificationChannel(LOCK_SCREEN_CHANNEL_ID, "锁屏播放控制", NotificationManager.IMPORTANCE_LOW)
            channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(channel)
            Log.d(TAG, "锁屏通知渠道已重建")
        }

        /** NotificationRunnable selector 0. */
        @JvmStatic
        fun cancelTestNotification(manager: NotificationManager) = manager.cancel(TEST_NOTIFICATION_ID)

        /** NotificationRunnable other selectors. */
        @JvmStatic
        fun cancelForcedLockScreenNotification(manager: NotificationManager) = manager.cancel(FORCED_LOCK_SCREEN_NOTIFICATION_ID)
    }

    val eventStreamHandler = EventStreamHandler()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        com.galrolin.fanshuzhinengban.digitalhuman.DigitalHumanPlugin.registerWith(flutterEngine, this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val channels = CHANNELS.mapIndexed { i, name ->
            MethodChannel(messenger, name).apply { setMethodCallHandler(MethodCallRouter(this@MainActivity, i)) }
        }
        EventChannel(messenger, EVENTS_CHANNEL).setStreamHandler(eventStreamHandler)
        WeChatPayResultHolder.setMethodChannel(channels[0])
        WeChatPayResultHolder.setCallback { errCode, errMsg -> Log.d(TAG, "支付结果回调: errCode=$errCode, message=$errMsg") }
    }

    override fun onDestroy() {
        WeChatPayResultHolder.clearMethodChannel()
        WeChatPayResultHolder.clearCallback()
        super.onDestroy()
    }
}
