/*
 * Checks MainActivity's lock-screen helpers through its method channels: a test MediaSession that
 * takes a pause command from the system UI and is released after LOCK_SCREEN_TEST_MS, and
 * notifications posted on LOCK_SCREEN_CHANNEL_ID with public lock-screen visibility that are
 * removed after the same delay. Both tests run on the paused main looper, where idle() runs posted
 * work and idleFor moves the clock forward to fire the delayed release and removal. Results are
 * read from Robolectric's log buffer for the MainActivity tag and from the shadow notification
 * manager.
 */
package com.galrolin.fanshuzhinengban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LockScreenChecksTest {
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh activity and engine.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

    @Test
    public void testSessionTakesLockScreenCommandsUntilReleased() {
        // The reply value true is the method's result; the session must exist before its stub is
        // read below.
        assertEquals(true, messenger.callMethod(MainActivity.CHANNELS[1], "startTestMediaSession", null).value);
        // testMediaSession is read directly from the activity, and its mCbStub lets the test
        // deliver onPause as the system UI package would.
        Object callbackStub = ReflectionHelpers.getField(activity.testMediaSession, "mCbStub");
        ReflectionHelpers.callInstanceMethod(callbackStub, "onPause", ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("✅ 原生MediaSession: 收到暂停命令 - 锁屏控制工作正常!"));
        // A pause command leaves the session active; only the timed release below ends it.
        assertTrue(activity.testMediaSession.isActive());

        // Idling for exactly LOCK_SCREEN_TEST_MS runs the delayed release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.LOCK_SCREEN_TEST_MS));
        assertTrue(logged("测试MediaSession已释放"));
        assertTrue(!activity.testMediaSession.isActive());
    }

    @Test
    public void notificationsShowOnTheLockScreenChannelAndGoAway() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadow = shadowOf(manager);
        // Deleting the channel first makes fixLockScreenChannel recreate it, so the visibility
        // read below comes from that method.
        manager.deleteNotificationChannel(MainActivity.LOCK_SCREEN_CHANNEL_ID);
        messenger.callMethod(MainActivity.CHANNELS[7], "fixLockScreenChannel", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Notification.VISIBILITY_PUBLIC,
                manager.getNotificationChannel(MainActivity.LOCK_SCREEN_CHANNEL_ID).getLockscreenVisibility());

        messenger.callMethod(MainActivity.CHANNELS[3], "showTestNotification", null);
        messenger.callMethod(MainActivity.CHANNELS[2], "showForcedLockScreenNotification", null);
        // Read back before any idle, so both notifications are posted within the callMethod calls
        // themselves.
        Notification forced = shadow.getNotification(MainActivity.FORCED_LOCK_SCREEN_NOTIFICATION_ID);
        assertEquals(MainActivity.LOCK_SCREEN_CHANNEL_ID, forced.getChannelId());
        assertEquals(Notification.VISIBILITY_PUBLIC, forced.visibility);
        assertNotNull(shadow.getNotification(MainActivity.TEST_NOTIFICATION_ID));

        // One idle of LOCK_SCREEN_TEST_MS removes both, so neither removal is scheduled further
        // ahead than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.LOCK_SCREEN_TEST_MS));
        assertNull(shadow.getNotification(MainActivity.TEST_NOTIFICATION_ID));
        assertNull(shadow.getNotification(MainActivity.FORCED_LOCK_SCREEN_NOTIFICATION_ID));
    }

    /**
     * Matches whole messages only, so the log text must stay exactly as MainActivity writes it.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals(message));
    }
}
