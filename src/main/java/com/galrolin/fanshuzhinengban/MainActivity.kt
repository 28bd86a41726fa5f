/*
 * Connects Flutter to Android services. configureFlutterEngine opens a MethodChannel for each
 * CHANNELS name, gives it a MethodCallRouter built with that name's index, and attaches the car
 * audio event stream and the WeChat pay holder. It then rebuilds the lock-screen notification
 * channel and registers the car audio receiver, which onDestroy undoes. The companion's @JvmStatic
 * handlers, one per channel, take the activity as a parameter and answer the Flutter result. The
 * lock-screen tests schedule their own cleanup on the main looper after LOCK_SCREEN_TEST_MS
 * through ResultDispatchRunnable or NotificationRunnable.
 */
package com.galrolin.fanshuzhinengban

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import app.wechat.ShareMediaCoroutine
import app.wechat.SharePlugin
import app.wechat.WechatChannelHolder
import app.wechat.WxApiHolder
import com.galrolin.fanshuzhinengban.CarMediaBrowserService.Companion.ACTION_CAR_AUDIO_PAUSE
import com.galrolin.fanshuzhinengban.CarMediaBrowserService.Companion.ACTION_CAR_AUDIO_PLAY
import com.galrolin.fanshuzhinengban.CarMediaBrowserService.Companion.ACTION_CAR_AUDIO_SEEK
import com.galrolin.fanshuzhinengban.CarMediaBrowserService.Companion.ACTION_UPDATE_METADATA
import com.galrolin.fanshuzhinengban.CarMediaBrowserService.Companion.ACTION_UPDATE_PLAYBACK_STATE
import flutter.events.EventStreamHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * The Flutter activity: registers the app's channels (one MethodCallRouter selector each), wires
 * the WeChat pay result holder to the payment channel and bridges CarMediaBrowserService's
 * broadcasts: Flutter's metadata and playback state go to the service, the car's play / pause /
 * seek come back on the car audio event stream.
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
            CHANNEL_PREFIX + "lock_screen_channel",
        )
        /**
         * Carries the car audio events that carAudioReceiver pushes through eventStreamHandler.
         */
        const val EVENTS_CHANNEL = CHANNEL_PREFIX + "car_audio_events"

        /**
         * Both test notifications post on this channel, which runLockScreenChannelFix creates
         * during configureFlutterEngine. Android does not show a notification whose channel is
         * missing.
         */
        const val LOCK_SCREEN_CHANNEL_ID = "lock_screen_playback"
        /**
         * Separate ids let the test notification and the forced notification be shown and
         * cancelled independently.
         */
        const val TEST_NOTIFICATION_ID = 1001
        const val FORCED_LOCK_SCREEN_NOTIFICATION_ID = 1002

        /** How long a lock-screen check (test session, test or forced notification) stays up. */
        const val LOCK_SCREEN_TEST_MS = 30_000L

        /** Payment result: Flutter only receives `onPaymentResult` here (WeChatPayResultHolder). */
        @JvmStatic
        fun onFirstChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

        /** Lock-screen media session test: a session whose commands SystemMediaSessionCallback logs. */
        @JvmStatic
        fun onSecondChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // Any other method name is answered notImplemented. The return works because
            // notImplemented returns Unit.
            if (call.method != "startTestMediaSession") return result.notImplemented()
            // Each call makes a new session, and nothing here releases an earlier one before its
            // own timer runs.
            val session = MediaSession(activity, "LockScreenTest")
            session.setCallback(SystemMediaSessionCallback())
            // Advertising play, pause, toggle, next and previous lets the system send those
            // commands to the callback. The state is playing at position 0 and speed 1.
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                        PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f)
                    .build()
            )
            // No artwork ships with the app: the lock screen shows a plain grey placeholder.
            val art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            session.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "锁屏控制测试")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "帆书智能版")
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, art)
                    .build()
            )
            // The system routes media commands only to an active session.
            session.isActive = true
            // A later call overwrites this field, but the delayed runnable holds its own session,
            // so each test session is still released after LOCK_SCREEN_TEST_MS.
            activity.testMediaSession = session
            Handler(Looper.getMainLooper()).postDelayed(ResultDispatchRunnable(session, 1), LOCK_SCREEN_TEST_MS)
            Log.d(TAG, "测试MediaSession已创建")
            result.success(true)
        }

        /** Forced lock-screen notification, cancelled after the test time. */
        @JvmStatic
        fun onThirdChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method != "showForcedLockScreenNotification") return result.notImplemented()
            // Title and text fall back to fixed strings when the argument is absent.
            val notification = Notification.Builder(activity, LOCK_SCREEN_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(call.argument<String>("title") ?: "帆书智能版")
                .setContentText(call.argument<String>("text") ?: "锁屏播放控制")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setStyle(Notification.MediaStyle())
                .build()
            // Ongoing, so the user cannot swipe it away; the delayed cancel removes it.
            showForMs(activity, FORCED_LOCK_SCREEN_NOTIFICATION_ID, notification, 1)
            result.success(true)
        }

        /** Test notification, cancelled after the test time. */
        @JvmStatic
        fun onFourthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method != "showTestNotification") return result.notImplemented()
            val notification = Notification.Builder(activity, LOCK_SCREEN_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(call.argument<String>("title") ?: "测试通知")
                .setContentText(call.argument<String>("text") ?: "锁屏通知测试")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .build()
            // Auto-cancel removes it when tapped; otherwise the delayed cancel does.
            showForMs(activity, TEST_NOTIFICATION_ID, notification, 0)
            result.success(true)
        }

        /**
         * Cancels by id, not by notification. If the same id is shown at 0 s and again at 20 s,
         * the cancel scheduled at the first post removes it at 30 s, only 10 s after the second
         * post.
         */
        private fun showForMs(activity: MainActivity, id: Int, notification: Notification, cancelSelector: Int) {
            val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(id, notification)
            Handler(Looper.getMainLooper()).postDelayed(NotificationRunnable(manager, cancelSelector), LOCK_SCREEN_TEST_MS)
        }

        /** Car audio: Flutter's metadata and playback state go to CarMediaBrowserService. */
        @JvmStatic
        fun onFifthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // An absent argument is not put on the broadcast, so the service keeps its current value.
            val intent = when (call.method) {
                "updateMetadata" -> Intent(ACTION_UPDATE_METADATA)
                    .putExtra("title", call.argument<String>("title"))
                    .putExtra("artist", call.argument<String>("artist"))
                    .putExtra("album", call.argument<String>("album"))
                    .apply { call.argument<Number>("duration")?.let { putExtra("duration", it.toLong()) } }
                "updatePlaybackState" -> Intent(ACTION_UPDATE_PLAYBACK_STATE).apply {
                    call.argument<Boolean>("isPlaying")?.let { putExtra("isPlaying", it) }
                    // Dart integers can arrive as Integer or Long, so the value is read as Number
                    // and widened.
                    call.argument<Number>("position")?.let { putExtra("position", it.toLong()) }
                }
                else -> return result.notImplemented()
            }
            // setPackage limits delivery to this app's receivers.
            activity.sendBroadcast(intent.setPackage(activity.packageName))
            // True means the broadcast was sent, not that the service applied it.
            result.success(true)
        }

        /**
         * OAID: the device ad id, answered through OaidPlugin$1 on the main thread. Its provider comes from
         * the ROM helper, app.util2.SpeechUtils.detectRomHelper.
         */
        @JvmStatic
        fun onSixthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // getOAID returns without answering; the provider's callback answers later.
            when (call.method) {
                "getOAID" -> OaidPlugin.getOaid(app.util2.SpeechUtils.detectRomHelper(activity), result)
                else -> result.notImplemented()
            }
        }

        /**
         * WeChat share / login (app.wechat). A share runs on the main thread (its file write on IO) and answers with
         * the SDK's sendReq result; QR login events come back on this channel (WechatChannelHolder).
         */
        @JvmStatic
        fun onSeventhChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "registerApp" -> {
                    // A missing appId answers invalid_argument and leaves the branch without
                    // registering.
                    val appId = call.argument<String>("appId") ?: return result.error("invalid_argument", "appId is required", null)
                    // Flutter gets registerApp's return value as is.
                    result.success(WxApiHolder.registerApp(activity, appId))
                }
                "shareFile" -> CoroutineScope(activity.mainExecutor.asCoroutineDispatcher()).launch {
                    try {
                        ShareMediaCoroutine(call, SharePlugin(activity), result).share()
                    } catch (e: IOException) {
                        result.error("share_failed", e.toString(), null)
                    }
                }
                "authByQRCode" -> result.success(activity.wechatChannelHolder.authByQRCode(call.argument("appId"),
                    call.argument("scope"), call.argument("nonceStr"), call.argument("timeStamp"), call.argument("signature")))
                "stopAuthByQRCode" -> result.success(activity.wechatChannelHolder.stopAuthByQRCode())
                else -> result.notImplemented()
            }
        }

        /** Lock-screen notification channel: recreated on the main thread. */
        @JvmStatic
        fun onEighthChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method != "fixLockScreenChannel") return result.notImplemented()
            // The fix is posted, and true is answered before it runs.
            Handler(Looper.getMainLooper()).post(ResultDispatchRunnable(activity, 2))
            result.success(true)
        }

        /** ResultDispatchRunnable selector 1: ends a test lock-screen media session. */
        @JvmStatic
        fun releaseTestMediaSession(session: MediaSession) {
            // Deactivated before release, since the session cannot be used after release.
            session.isActive = false
            session.release()
            Log.d(TAG, "测试MediaSession已释放")
        }

        /** ResultDispatchRunnable selector 2: (re)creates the lock-screen notification channel. */
        @JvmStatic
        fun runLockScreenChannelFix(activity: MainActivity) {
            val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs at each engine configuration and on fixLockScreenChannel. LOW importance means
            // notifications show without sound.
            manager.deleteNotificationChannel(LOCK_SCREEN_CHANNEL_ID)
            val channel = NotificationChannel(LOCK_SCREEN_CHANNEL_ID, "锁屏播放控制", NotificationManager.IMPORTANCE_LOW)
            // Public visibility shows the notification's full content on a secure lock screen.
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

    /**
     * Shared between the event channel and carAudioReceiver. The receiver posts to its mainHandler
     * because EventSink calls belong on the main thread.
     */
    val eventStreamHandler = EventStreamHandler()

    /** The latest lock-screen test session; released by ResultDispatchRunnable 1. */
    @JvmField
    var testMediaSession: MediaSession? = null

    /** QR login events go to Flutter on the WeChat channel. */
    private val wechatChannelHolder by lazy {
        // Built on the first QR login call; it needs the engine attached, or the !! throws.
        WechatChannelHolder(MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, CHANNELS[6]))
    }

    /** The car's play / pause / seek (CarMediaBrowserService's broadcasts) to the car audio event stream. */
    private val carAudioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // The map carries the broadcast's action string unchanged, so Flutter sees the same
            // action constants.
            val event = hashMapOf<String, Any?>("action" to intent.action)
            // Seek adds a position, which is 0 when the extra is missing.
            if (intent.action == ACTION_CAR_AUDIO_SEEK) event["position"] = intent.getLongExtra("position", 0L)
            // With no listener the event is dropped.
            eventStreamHandler.mainHandler.post { eventStreamHandler.sink?.success(event) }
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super registers the generated Flutter plugins before the app's own channels are added.
        super.configureFlutterEngine(flutterEngine)
        com.galrolin.fanshuzhinengban.digitalhuman.DigitalHumanPlugin.registerWith(flutterEngine, this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Index i is the router selector, so reordering CHANNELS reroutes calls.
        val channels = CHANNELS.mapIndexed { i, name ->
            MethodChannel(messenger, name).apply { setMethodCallHandler(MethodCallRouter(this@MainActivity, i)) }
        }
        EventChannel(messenger, EVENTS_CHANNEL).setStreamHandler(eventStreamHandler)
        // channels[0] is wechat_pay, the channel payment results go out on.
        WeChatPayResultHolder.setMethodChannel(channels[0])
        // The Android-side callback only logs the result.
        WeChatPayResultHolder.setCallback { errCode, errMsg -> Log.d(TAG, "支付结果回调: errCode=$errCode, message=$errMsg") }
        // Creates the channel before any test notification can post on it.
        runLockScreenChannelFix(this)
        val filter = IntentFilter().apply {
            addAction(ACTION_CAR_AUDIO_PLAY)
            addAction(ACTION_CAR_AUDIO_PAUSE)
            addAction(ACTION_CAR_AUDIO_SEEK)
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(this, carAudioReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        // Pairs with the registration in configureFlutterEngine.
        unregisterReceiver(carAudioReceiver)
        // The pay holder is called on its type, so clearing drops its hold on this activity's
        // channel and callback.
        WeChatPayResultHolder.clearMethodChannel()
        WeChatPayResultHolder.clearCallback()
        super.onDestroy()
    }
}
