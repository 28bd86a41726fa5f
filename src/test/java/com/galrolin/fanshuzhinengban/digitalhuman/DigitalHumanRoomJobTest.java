/*
 * Runs a full digital-human session: DigitalHumanCloud and RtcServer listen on local ports, the
 * RTC signal host is pointed at the RTC server through a system property, and a platform view
 * created through the Flutter engine is driven over its own channel. await idles the main looper
 * and scans messenger.sent from a cursor to pick up the view's roomJoined, firstFrame and speaking
 * events in order, and interrupt, mute and destroy are then checked against timing, the audio
 * module's log and the cloud's quit record.
 */
package com.galrolin.fanshuzhinengban.digitalhuman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.digitalhuman.DHTestSupport;
import com.baidu.digitalhuman.entry.HBXDigitalHumanEntry;
import com.galrolin.fanshuzhinengban.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import standin.dhcloud.DigitalHumanCloud;
import standin.rtc.RtcServer;

/** The digital-human view from its channel through the RTC room client to the cloud and RTC stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DigitalHumanRoomJobTest {
    /**
     * Filled by the cloud's listener, which may run off the test thread while the test polls it:
     * room names on quit and "pam " entries for pam events.
     */
    private final List<String> quits = new CopyOnWriteArrayList<>();
    private DigitalHumanCloud cloud;
    private RtcServer rtc;
    private BinaryMessenger messenger;
    private String channel;
    /**
     * Index in messenger.sent of the next message await has not examined; it only moves forward,
     * so each event is consumed once and earlier ones never match again.
     */
    private int seen;

    /**
     * Stops the RTC server before the cloud it was started with.
     */
    @After
    public void stopServers() {
        rtc.stop();
        cloud.stop();
    }

    @Test
    public void startJoinsSeesTheDigitalHumanSpeakInterruptedThenToTheEndAndDestroyQuits() throws Exception {
        int port = DHTestSupport.cloudPort();
        // The cloud accepts access key ak1 with token tok under app id app, the same values the
        // start call sends.
        cloud = DigitalHumanCloud.start(port, "app", Collections.singletonMap("ak1", "tok"));
        cloud.listeners.add(new DigitalHumanCloud.Listener() {
            @Override
            public void onQuit(DigitalHumanCloud.Room room) {
                quits.add(room.name);
            }

            @Override
            public void onPamEvent(String messageId, String pam) {
                quits.add("pam " + pam);
            }
        });
        // Port 0 lets the system pick a free port, read back through rtc.port(); the 80 matches
        // the 80 ms per character in the timing check below.
        rtc = RtcServer.start(0, cloud, 80);
        System.setProperty("rtc.signal.host", "127.0.0.1:" + rtc.port());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin sets the SDK up once per process; other tests may have replaced its RTC creator and network since.
        HBXDigitalHumanEntry.INSTANCE.initSdk();
        DigitalHumanPlaybackNetwork.INSTANCE.install();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The view's channel name is the view type followed by the id createView returns.
        channel = "fanshu/digital_human_view_" + activity.getFlutterEngine().getPlatformViewsController()
                .createView(activity, "fanshu/digital_human_view", null);
        Map<String, Object> args = new HashMap<>();
        args.put("agentId", "a1");
        args.put("ak", "ak1");
        args.put("businessToken", "tok");
        // Reply.toString joins status and value, so "success null" is a success with no result.
        assertEquals("success null", messenger.callMethod(channel, "start", args).toString());

        String room = (String) await("roomJoined").get("roomName");
        assertEquals("a1", await("firstFrame").get("agentId"));
        // Each speaking event compares as "speaking requestId": request 1 starts speaking, and the
        // interrupt ends it.
        assertEquals("true 1", speaking());
        Instant interrupted = Instant.now();
        messenger.callMethod(channel, "interrupt", null);
        assertEquals("false 1", speaking());
        // the greeting takes 24 characters at 80 ms each to say
        assertTrue(Duration.between(interrupted, Instant.now()).toMillis() < 1200);
        // Request 2 then speaks to its end, true 2 followed by false 2.
        assertEquals("true 2", speaking());
        assertEquals("false 2", speaking());

        messenger.callMethod(channel, "mute", Collections.singletonMap("muted", true));
        // Polls up to 250 times 20 ms, about 5 s, for the audio module's first log, since mute
        // takes effect asynchronously.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("JavaAudioDeviceModule").isEmpty(); i++) Thread.sleep(20);
        assertEquals("speaker muted", ShadowLog.getLogsForTag("JavaAudioDeviceModule").get(0).msg);
        messenger.callMethod(channel, "destroy", null);
        // The same 5 s bound waits for the cloud to record the quit after destroy.
        for (int i = 0; i < 250 && quits.isEmpty(); i++) Thread.sleep(20);
        // the app's playback network keeps the voice upstream off: no pam event ever posted
        assertEquals(Collections.singletonList(room), quits);
    }

    private String speaking() throws InterruptedException {
        Map<?, ?> event = await("speaking");
        return event.get("speaking") + " " + event.get("requestId");
    }

    /** The next event the view sends, of that kind. */
    private Map<?, ?> await(String event) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, before failing with "no" and the event name.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            while (seen < messenger.sent.size()) {
                BinaryMessenger.Outgoing out = messenger.sent.get(seen++);
                // Messages on other channels, without a map, or of another event kind are skipped
                // but still consumed.
                Map<?, ?> args = out.arguments instanceof Map ? (Map<?, ?>) out.arguments : null;
                if (out.channel.equals(channel) && args != null && event.equals(args.get("event"))) return args;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + event);
    }
}
