/*
 * Tests the digital-human view's channel methods against DigitalHumanCloud on a local port, with
 * room creation going through a recording RTC room. The creator given to DHRtcInit records
 * "create" and hands back an IRtcRoomEntry from DHTestSupport that appends each method name to
 * rtcCalls and its arguments to rtcArgs. Setup builds MainActivity, creates the view and derives
 * its channel name from the view id; each test then calls methods on that channel and checks
 * replies, error codes, recorded RTC calls and events sent back to Flutter.
 */
package com.galrolin.fanshuzhinengban.digitalhuman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.digitalhuman.DHTestSupport;
import com.baidu.digitalhuman.videocall.rtc.DHRtcInit;
import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry;
import com.galrolin.fanshuzhinengban.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.dhcloud.DigitalHumanCloud;

/** The digital-human view's channel contract through the plugin MainActivity registers, the cloud on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DigitalHumanViewTest {
    /**
     * Synchronized because the room may record calls from other threads while awaitJoin and the
     * assertions read it.
     */
    private final List<String> rtcCalls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds each recorded call's argument array by method name; awaitJoin reads the room name and
     * the event handler from it.
     */
    private final Map<String, Object[]> rtcArgs = new HashMap<>();
    private DigitalHumanCloud cloud;
    private BinaryMessenger messenger;
    private String channel;

    @Before
    public void startAppAndCloud() throws Exception {
        int port = DHTestSupport.cloudPort();
        // The cloud accepts access key ak1 with token tok, the values the start helper sends.
        cloud = DigitalHumanCloud.start(port, "app", Collections.singletonMap("ak1", "tok"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        int id = activity.getFlutterEngine().getPlatformViewsController()
                .createView(activity, "fanshu/digital_human_view", null);
        channel = "fanshu/digital_human_view_" + id;

        // The plugin installs the app's playback network once per process; other tests may have replaced it since.
        DigitalHumanPlaybackNetwork.INSTANCE.install();
        // The room gets an RTC room recording its calls.
        IRtcRoomEntry entry = DHTestSupport.recordingRoom(rtcCalls, rtcArgs);
        // Set after the plugin's setup so this creator is the one in place; each creation records
        // "create" and succeeds at once with the recording entry.
        DHRtcInit.INSTANCE.initRtcCreator(callback -> {
            rtcCalls.add("create");
            callback.onSuccess(entry);
        });
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void startWithABlankFieldIsInvalidConfig() {
        // A business token of a single space counts as blank and the start fails with
        // INVALID_CONFIG.
        assertEquals("INVALID_CONFIG", call("start", start("agent1", " ")).errorCode);
    }

    @Test
    public void interruptAndMuteWithoutARoomSucceedAndDestroyedViewRefusesStart() {
        // With no room yet, interrupt and mute still reply success with no value.
        assertEquals("success null", call("interrupt", null).toString());
        assertEquals("success null", call("mute", Collections.singletonMap("muted", true)).toString());
        call("destroy", null);
        // After destroy the view refuses start with VIEW_DISPOSED.
        assertEquals("VIEW_DISPOSED", call("start", start("agent1", "tok")).errorCode);
    }

    @Test
    public void startTwiceMakesOneRoom() throws Exception {
        assertEquals("success null", call("start", start("agent1", "tok")).toString());
        // The second start also replies success, yet the counts below show one creation and one
        // login.
        assertEquals("success null", call("start", start("agent1", "tok")).toString());
        awaitJoin();
        // One more idle after the join lets any queued second creation show up before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(rtcCalls, "create"));
        assertEquals(1, Collections.frequency(rtcCalls, "loginRtcRoomWithRoomName"));
    }

    @Test
    public void fatalRoomErrorReachesFlutterAndDestroysTheRoom() throws Exception {
        call("start", start("agent1", "tok"));
        IRtcEventHandler rtc = awaitJoin();
        // Called on the test thread, and the fatalError event and destroy are checked right after
        // without idling, so both happen within this call.
        rtc.onRoomDisbanded(1);

        BinaryMessenger.Outgoing event = messenger.sent.get(messenger.sent.size() - 1);
        assertEquals(channel, event.channel);
        assertEquals("fatalError", ((Map<?, ?>) event.arguments).get("event"));
        // The code reaches Flutter as the string "202", not a number.
        assertEquals("202", ((Map<?, ?>) event.arguments).get("code"));
        assertEquals(1, Collections.frequency(rtcCalls, "destroy"));
        assertEquals("VIEW_DISPOSED", call("start", start("agent1", "tok")).errorCode);
    }

    private IRtcEventHandler awaitJoin() throws InterruptedException {
        // Polls up to 250 rounds of 20 ms, idling the main looper each time, until the login is
        // recorded; if it never is, the lookup below fails the test.
        for (int i = 0; i < 250 && !rtcArgs.containsKey("loginRtcRoomWithRoomName"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String room = (String) rtcArgs.get("loginRtcRoomWithRoomName")[0];
        // The room the view logged into must exist in the cloud, tying the RTC login to the cloud
        // session.
        assertTrue(room, cloud.room(room) != null);
        // The handler the view registered, which tests call directly to inject room events.
        return (IRtcEventHandler) rtcArgs.get("setBaiduRtcEventHandler")[0];
    }

    private BinaryMessenger.Reply call(String method, Object args) {
        return messenger.callMethod(channel, method, args);
    }

    private static Map<String, Object> start(String agentId, String businessToken) {
        Map<String, Object> args = new HashMap<>();
        args.put("agentId", agentId);
        args.put("ak", "ak1");
        args.put("businessToken", businessToken);
        return args;
    }
}
