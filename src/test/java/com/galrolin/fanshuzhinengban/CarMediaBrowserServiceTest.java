/*
 * Drives CarMediaBrowserService as a car head unit would: a framework MediaBrowser binds to it
 * through Robolectric's service binding, Flutter pushes metadata and playback state over
 * CHANNELS[4], and transport commands sent into the media session's callback stub come back to
 * Flutter as maps on EVENTS_CHANNEL. The test listens on the events channel before sending
 * commands and cancels the listener at the end to check that later commands are dropped. A second
 * test checks that onGetRoot returns null for a package that is not a car.
 */
package com.galrolin.fanshuzhinengban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.service.media.MediaBrowserService;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CarMediaBrowserServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void headUnitBrowsesAndControlsInStepWithFlutter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Attaches a listener before any command is sent; commands are checked below while it is
        // attached and again after it is cancelled.
        messenger.listen(MainActivity.EVENTS_CHANNEL, null);
        CarMediaBrowserService service = Robolectric.buildService(CarMediaBrowserService.class).create().get();
        ComponentName component = new ComponentName(app, CarMediaBrowserService.class);
        // Robolectric hands back the service's own binder when this component is bound, so connect
        // talks to the real service object.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        MediaBrowser browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback(), null);
        browser.connect();
        // Connection callbacks are posted to the main looper, so getRoot is read only after
        // idling.
        ShadowLooper.idleMainLooper();
        assertEquals("car_media_root", browser.getRoot());

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("title", "三体");
        metadata.put("artist", "刘慈欣");
        metadata.put("duration", 60000);
        messenger.callMethod(MainActivity.CHANNELS[4], "updateMetadata", metadata);
        ShadowLooper.idleMainLooper();
        MediaDescription item = children(browser).get(0);
        assertEquals("三体", item.getTitle());
        // A broadcast without an extra keeps what the service had.
        messenger.callMethod(MainActivity.CHANNELS[4], "updateMetadata", Map.of("title", "球状闪电"));
        ShadowLooper.idleMainLooper();
        // children subscribes afresh each time, so the item reflects the latest metadata update.
        item = children(browser).get(0);
        assertEquals("球状闪电", item.getTitle());
        assertEquals("刘慈欣", item.getSubtitle());

        // isPlaying true is logged as state=3, the framework's PlaybackState.STATE_PLAYING, with
        // the position passed through unchanged.
        messenger.callMethod(MainActivity.CHANNELS[4], "updatePlaybackState", Map.of("isPlaying", true, "position", 1200));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("CarMediaBrowserService").stream()
                .anyMatch(log -> log.msg.equals("PlaybackState 已更新: state=3, position=1200")));

        // The head unit's commands reach the session's callback as the system's session service delivers them.
        Object callbackStub = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaSession"), "mCbStub");
        // The stub's methods take the caller's package name, pid and uid first; here the car media
        // package with uid 1000.
        ClassParameter<?>[] caller = {ClassParameter.from(String.class, "com.android.car.media"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000)};
        ReflectionHelpers.callInstanceMethod(callbackStub, "onPlay", caller);
        // The seek position is passed as a long and comes back as 5000L in the event map, so the
        // map equality below depends on that type.
        ReflectionHelpers.callInstanceMethod(callbackStub, "onSeekTo", caller[0], caller[1], caller[2],
                ClassParameter.from(long.class, 5000L));
        // onStop is expected to reach Flutter as car_audio_pause, the same action a pause uses.
        ReflectionHelpers.callInstanceMethod(callbackStub, "onStop", caller);
        ShadowLooper.idleMainLooper();
        List<Object> events = new ArrayList<>();
        // Keeps only messages on the events channel, in the order they were sent.
        for (BinaryMessenger.Outgoing sent : messenger.sent) {
            if (sent.channel.equals(MainActivity.EVENTS_CHANNEL)) events.add(sent.arguments);
        }
        assertEquals(List.of(Map.of("action", "car_audio_play"),
                Map.of("action", "car_audio_seek", "position", 5000L),
                Map.of("action", "car_audio_pause")), events);

        // After Flutter cancels the stream, the car's commands are dropped.
        messenger.cancel(MainActivity.EVENTS_CHANNEL, null);
        // Counts every outgoing message, so any send after the cancel, on any channel, fails the
        // check.
        int sentBefore = messenger.sent.size();
        ReflectionHelpers.callInstanceMethod(callbackStub, "onPause", caller);
        ShadowLooper.idleMainLooper();
        assertEquals(sentBefore, messenger.sent.size());
    }

    @Test
    public void aPackageThatIsNotACarGetsNoRoot() {
        CarMediaBrowserService service = Robolectric.buildService(CarMediaBrowserService.class).create().get();
        // Uid 20001 maps to an ordinary player package, so the service's caller check returns null
        // and no root is offered.
        shadowOf(app.getPackageManager()).setPackagesForUid(20001, "com.example.player");
        assertNull(service.onGetRoot("com.example.player", 20001, null));
    }

    /**
     * Subscribes to the root, lets the main looper deliver onChildrenLoaded, then unsubscribes so
     * the next call starts a fresh subscription; the list is empty if nothing loads during the
     * idle.
     */
    private static List<MediaDescription> children(MediaBrowser browser) {
        List<MediaDescription> items = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                for (MediaBrowser.MediaItem child : children) items.add(child.getDescription());
            }
        });
        ShadowLooper.idleMainLooper();
        browser.unsubscribe(browser.getRoot());
        return items;
    }
}
