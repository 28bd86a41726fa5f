/*
 * Drives DHRTCVideoCallRoomImpl through a recording RTC room entry from DHTestSupport, with a
 * MockWebServer serving the cloud calls. Setup binds the server, makes DHRtcInit hand that entry
 * to the room, builds the room from ROOM, and captures the event handler the room registers, so
 * tests can play RTC callbacks straight into it. Downward callbacks are recorded in events as
 * "method:argument" strings. RTC method names are recorded in rtcCalls, with their arguments in
 * rtcArgs keyed by name. Tests check the join, the reply events driven by SEI, interrupts, the
 * heartbeat and teardown.
 */
package com.baidu.digitalhuman.videocall.rtc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.digitalhuman.DHTestSupport;
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult;
import com.baidu.digitalhuman.interfaces.model.SeiMsg;
import com.baidu.digitalhuman.interfaces.model.SeiRoomChangeListeningReason;
import com.baidu.digitalhuman.interfaces.videocall.IDHInterruptCallBack;
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallDownwardService.VideoCallDownwardCallback;
import com.baidu.digitalhuman.net.DHHttpRequestHelper;
import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The digital-human RTC room over an RTC room entry supplied here, with the cloud on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DHRTCVideoCallRoomTest {
    /**
     * Cloud data with no outer envelope: room r1, heartbeat interval 1, app "app", chat uid 7,
     * token "ct", anchor uid 9 and timeout_join 0.
     */
    private static final String ROOM = "{\"errno\":0,\"data\":{\"room_name\":\"r1\",\"heartbeat_intval\":1,\"rtc\":"
            + "{\"app_id\":\"app\",\"chat_uid\":7,\"chat_token\":\"ct\",\"anchor_uid\":9,\"timeout_join\":0}}}";
    private final MockWebServer server = new MockWebServer();
    /**
     * These lists are synchronized because entries can be added from threads other than the test's
     * while the assertions read them.
     */
    private final List<String> rtcCalls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object[]> rtcArgs = new HashMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private DHRTCVideoCallRoomImpl room;
    private IRtcEventHandler rtc;

    @Before
    public void join() throws Exception {
        int port = DHTestSupport.cloudPort();
        server.start(InetAddress.getByName("127.0.0.1"), port);
        DHHttpRequestHelper.INSTANCE.setHttpNetHelper(null);

        IRtcRoomEntry entry = DHTestSupport.recordingRoom(rtcCalls, rtcArgs);
        // The creator calls onSuccess at once, so the room receives the recording entry inside
        // this call.
        DHRtcInit.INSTANCE.initRtcCreator(callback -> callback.onSuccess(entry));
        DHCloudRoomResult info = new DHCloudRoomResult("ak", "tok", "agent1");
        info.loadFromJSON(new JSONObject(ROOM));
        room = new DHRTCVideoCallRoomImpl(RuntimeEnvironment.getApplication(), info);
        // Each callback is recorded with its first argument. onError is the exception: its second
        // argument, the code, is recorded instead, giving strings such as "onError:211".
        room.setDownwardCallback(DHTestSupport.proxy(VideoCallDownwardCallback.class, (name, args) ->
                events.add(name + ":" + args[name.equals("onError") ? 1 : 0])));
        room.setupDownward();
        // By now setupDownward has registered its handler. Taking it from rtcArgs lets the tests
        // call the room's RTC callbacks directly.
        rtc = (IRtcEventHandler) rtcArgs.get("setBaiduRtcEventHandler")[0];
    }

    @After
    public void stopCloud() throws Exception {
        server.shutdown();
    }

    @Test
    public void loginJoinsAndRemoteFirstFrameShows() {
        // subList(1, 3) skips the first initWithAppId argument, leaving the app id and the token.
        assertEquals(asList("app", "ct"), asList(rtcArgs.get("initWithAppId")).subList(1, 3));
        assertEquals(asList("r1", 7L), asList(rtcArgs.get("loginRtcRoomWithRoomName")).subList(0, 2));
        rtc.onLoginSuccess(1, 7, 10);
        // Two first frames arrive from anchor 9 but only one onFirstFrame event is expected.
        // Idling the main looper for 600 ms lets the posted work run before the check.
        rtc.onFirstVideoFrame(9, 720, 1280);
        rtc.onFirstVideoFrame(9, 720, 1280);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(asList("onJoinRoom:r1", "onFirstFrame:agent1"), events);
        assertEquals(2, Collections.frequency(rtcCalls, "setEnableSpeakerphone"));
    }

    @Test
    public void seiRepliesStartFinishAndInterrupt() throws Exception {
        // sei(status, answerId): status 3 then 1 for answer 5 gives one start and one finish, and
        // the repeated status 1 adds nothing. Status 3 for answer 6 then starts reply 6.
        rtc.onRecvSEI(9, sei(3, 5));
        rtc.onRecvSEI(9, sei(1, 5));
        rtc.onRecvSEI(9, sei(1, 5));
        rtc.onRecvSEI(9, sei(3, 6));
        server.enqueue(new MockResponse().setBody("{\"errno\":0}"));
        // The interrupt targets reply 6, the one in progress, which shows up as answer_id=6 in the
        // form.
        room.interrupt(null);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/dh/sdk/room/interrupt", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("answer_id=6"));
        // After a successful interrupt, the finish SEI for answer 6 is reported as onInterrupt:6
        // rather than onReplyFinish.
        rtc.onRecvSEI(9, sei(1, 6));
        assertEquals(asList("onReplyStart:5", "onReplyFinish:5", "onReplyStart:6", "onInterrupt:6"), events);
    }

    @Test
    public void aFailedInterruptLetsTheReplyFinish() throws Exception {
        rtc.onRecvSEI(9, sei(3, 6));
        // Two 500 replies are queued, enough for the request and one retry.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        List<String> failed = Collections.synchronizedList(new ArrayList<>());
        room.interrupt(DHTestSupport.proxy(IDHInterruptCallBack.class, (name, args) -> failed.add(name)));
        // Up to 250 rounds of 20 ms, about five seconds. Each round idles the main looper so that
        // an onError posted to it can run.
        for (int i = 0; i < 250 && failed.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        // Because the interrupt failed, the finish SEI ends reply 6 normally with onReplyFinish:6.
        rtc.onRecvSEI(9, sei(1, 6));
        assertEquals(asList("onError"), failed);
        assertEquals(asList("onReplyStart:6", "onReplyFinish:6"), events);
    }

    @Test
    public void heartbeatRoomStatusMinusOneIsError211() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errno\":0,\"data\":{\"room\":{\"status\":-1}}}"));
        // Past the default publish timeout: a room that sends nothing upstream gets no 215.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // With a heartbeat interval of 1, six idle seconds of looper time are enough for a ping to
        // be sent.
        assertEquals("/dh/sdk/room/ping", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        for (int i = 0; i < 250 && events.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The ping's room status of -1 reaches the downward callback as onError with code 211, and
        // nothing else is recorded.
        assertEquals(asList("onError:211"), events);
    }

    @Test
    public void destroyQuitsLogsOutAndDestroysOnce() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errno\":0}"));
        // One destroyDownward sends one quit request, one logout and one destroy.
        room.destroyDownward();
        assertEquals("/dh/sdk/room/quit", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(1, Collections.frequency(rtcCalls, "logout"));
        assertEquals(1, Collections.frequency(rtcCalls, "destroy"));
    }

    @Test
    public void eachListeningSeiKeepsItsOwnReasonCode() throws Exception {
        SeiMsg first = new SeiMsg();
        // Parsing a second message with reason 7 must not change the first message's reason.
        // Reason 5 maps to SERVER_OTHER, whose own value is 0, while the raw 5 is kept separately.
        first.loadFromJSON(new JSONObject("{\"type\":10,\"data\":{\"s_dh\":1,\"s_dh_rs\":5}}"));
        new SeiMsg().loadFromJSON(new JSONObject("{\"type\":10,\"data\":{\"s_dh\":1,\"s_dh_rs\":7}}"));
        assertEquals(SeiRoomChangeListeningReason.SERVER_OTHER, first.getSubData().getSeiRoomChangeListeningReason());
        assertEquals(Integer.valueOf(5), first.getSubData().getSeiRoomChangeListeningReasonValue());
        assertEquals(Integer.valueOf(0), SeiRoomChangeListeningReason.SERVER_OTHER.getValue());
    }

    /**
     * Builds an SEI payload of type 10 with s_dh as the status, a_id as the answer id and q_id
     * fixed at 2, encoded as UTF-8.
     */
    private static byte[] sei(int status, int answerId) {
        return ("{\"type\":10,\"data\":{\"s_dh\":" + status + ",\"a_id\":" + answerId + ",\"q_id\":2}}")
                .getBytes(StandardCharsets.UTF_8);
    }
}
