package com.baidu.digitalhuman.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.baidu.digitalhuman.DHTestSupport;
import com.baidu.digitalhuman.interfaces.DHConstants;
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult;
import com.baidu.digitalhuman.interfaces.model.DHHeartbeatResult;
import com.baidu.digitalhuman.interfaces.model.DHRoomInfoAndConfig;
import com.baidu.digitalhuman.videocall.utils.DigitalHumanReport;
import com.galrolin.fanshuzhinengban.digitalhuman.DigitalHumanPlaybackNetwork;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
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

/** The digital-human cloud calls against a loopback server named by the dh.cloud.host setting. */
@RunWith(RobolectricTestRunner.class)
public class DHNetworkTest {
    /**
     * A fetch reply with the room nested under data.cloud.data: heartbeat interval 5, RTC app
     * "app", chat uid 7, token "ct", anchor uid 9, log id L1, and an upstream config with enable
     * 1, type amu and audio_enable 1. The fetch tests read these values back.
     */
    private static final String ROOM = "{\"errno\":0,\"logid\":\"L1\",\"data\":{\"cloud\":{\"errno\":0,\"data\":"
            + "{\"room_name\":\"r1\",\"heartbeat_intval\":5,\"rtc\":{\"app_id\":\"app\",\"chat_uid\":7,"
            + "\"chat_token\":\"ct\",\"anchor_uid\":9},\"custom_configs\":{\"upstream_conf\":"
            + "{\"enable\":1,\"type\":\"amu\",\"audio_enable\":1}}}}}}";
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startCloud() throws Exception {
        // The server has to bind the port the client sends to, or every call would go unanswered.
        int port = DHTestSupport.cloudPort();
        server.start(InetAddress.getByName("127.0.0.1"), port);
        DHHttpRequestHelper.INSTANCE.setHttpNetHelper(null);
    }

    @After
    public void stopCloud() throws Exception {
        server.shutdown();
    }

    @Test
    public void reportPostsSignedFormWithCommonFields() throws Exception {
        DHCloudRoomResult room = new DHCloudRoomResult("ak1", "tok", "agent1");
        // Loading this JSON gives the room the name r1, which the report copies into its room_name
        // field.
        room.loadFromJSON(new JSONObject("{\"errno\":0,\"data\":{\"room_name\":\"r1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errno\":0}"));
        DigitalHumanReport report = new DigitalHumanReport();
        report.setup(room);
        report.videoStuckReport(1200, "agent1");

        // takeRequest waits at most five seconds and returns null if nothing arrives, so a report
        // that is never sent fails at getPath instead of hanging.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/dh/sdk/room/log", request.getPath());
        Map<String, String> form = form(request);
        assertEquals("r1", form.get("room_name"));
        assertEquals("agent1", form.get("agent_id"));
        assertEquals("ak1", form.get("ak"));
        assertEquals("hbx", form.get("appname"));
        assertEquals("2.0.0.100", form.get("sdk_version"));
        assertNotNull(form.get("timestamp"));
        JSONObject data = new JSONObject(form.get("data"));
        assertEquals("bld_video_call_stuck", data.getString("from"));
        assertEquals(1200, data.getJSONObject("data").getLong("stuck_duration"));

        // Rebuilds the signature input: the TreeMap sorts the keys, sign itself is skipped, and
        // each key=value is joined with no separator, so agent_id=agent1 comes before ak=ak1,
        // giving "agent_id=agent1ak=ak1...". The token "tok" is appended before hashing.
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(form).entrySet()) {
            if (!e.getKey().equals("sign")) signed.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.append("tok").toString().getBytes("UTF-8"));
        // %032X prints the unsigned digest as 32 upper-case hex digits and keeps leading zeros,
        // the form the sign field must match.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), form.get("sign"));
    }

    @Test
    public void failureIsRetriedOnceButHeartbeatIsNot() {
        // Three 500 replies are queued. The log report uses two of them, the first try and one
        // retry. The heartbeat uses the third without retrying, so the request count goes to 2 and
        // then to 3.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setResponseCode(500));
        // The callback receives a NetError whose errno is the HTTP status.
        NetError error = (NetError) DHTestSupport.call(cb -> DHHttpRequest.INSTANCE.logReport("ak", "tok", "r1", "a", "d", cb));
        assertEquals(DHConstants.SubErrorType.REQUEST_HTTP_ERROR, error.getErrorType());
        assertEquals(500, error.getErrno());
        assertEquals(2, server.getRequestCount());

        error = (NetError) DHTestSupport.call(cb -> DHHttpRequest.INSTANCE.heartbeat("ak", "tok", "r1", cb));
        assertEquals(500, error.getErrno());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void fetchAndPingRepliesParseWithTheirErrorCodes() {
        // The replies are used in order: a good fetch, a fetch with errno 1001, a heartbeat with
        // room status -1, and a heartbeat with errno 2.
        server.enqueue(new MockResponse().setBody(ROOM));
        server.enqueue(new MockResponse().setBody("{\"errno\":1001,\"errmsg\":\"bad ak\"}"));
        server.enqueue(new MockResponse().setBody("{\"errno\":0,\"data\":{\"room\":{\"status\":-1}}}"));
        server.enqueue(new MockResponse().setBody("{\"errno\":2,\"errmsg\":\"gone\"}"));

        DHCloudRoomResult cloud = ((DHRoomInfoAndConfig) fetch()).getCloudRoomData();
        assertEquals("r1", cloud.getRoomName());
        assertEquals("app", cloud.getRtcAppId());
        assertEquals("ct", cloud.getCurrentVideoCallRtcToken());
        assertEquals(7L, (long) cloud.getCurrentVideoCallRtcUid());
        assertEquals(9L, (long) cloud.getRemoteUid());
        assertEquals(5L, cloud.getHeartbeatInterval());
        assertEquals("L1", cloud.getLogId());
        // An HTTP 200 reply with a nonzero errno becomes REQUEST_SERVER_ERROR, while a 500 status
        // above gave REQUEST_HTTP_ERROR.
        NetError error = (NetError) fetch();
        assertEquals(DHConstants.SubErrorType.REQUEST_SERVER_ERROR, error.getErrorType());
        assertEquals(1001, error.getErrno());

        DHHeartbeatResult ping = (DHHeartbeatResult) DHTestSupport.call(cb -> DHHttpRequest.INSTANCE.heartbeat("ak", "tok", "r1", cb));
        // At this layer a room status of -1 comes back as a normal heartbeat result, not as an
        // error.
        assertEquals(-1, ping.getRoomStatus());
        error = (NetError) DHTestSupport.call(cb -> DHHttpRequest.INSTANCE.heartbeat("ak", "tok", "r1", cb));
        assertEquals(DHConstants.SubErrorType.REQUEST_SERVER_ERROR, error.getErrorType());
        assertEquals(2, error.getErrno());
    }

    @Test
    public void queryWithALonePercentSignKeepsTheEntriesBeforeIt() {
        // In "a=1&b=100%&c=2" the lone % cannot be decoded. Only a=1 is returned, so b and every
        // entry after it are dropped.
        assertEquals(Collections.singletonMap("a", "1"), DHCommonUrlParamUtils.stringToMap("a=1&b=100%&c=2"));
    }

    @Test
    public void playbackNetworkTurnsVideoChatAndUpstreamOff() throws Exception {
        // install runs before the fetch so that the fetch request carries enable_video_chat=0.
        // Nothing here undoes it afterwards.
        DigitalHumanPlaybackNetwork.INSTANCE.install();
        server.enqueue(new MockResponse().setBody(ROOM));
        server.enqueue(new MockResponse().setBody("{\"errno\":0,\"data\":{\"room\":{\"status\":1}}}"));

        DHCloudRoomResult cloud = ((DHRoomInfoAndConfig) fetch()).getCloudRoomData();
        // The first recorded request is the fetch.
        assertEquals("0", form(server.takeRequest()).get("enable_video_chat"));
        assertFalse(cloud.getUpstreamConf().getEnable());
        assertFalse(cloud.isAMUUpstream());
        // ROOM says enable 1 and type amu, yet with the playback network installed all three
        // upstream checks read false.
        assertFalse(cloud.upwardSwitch());

        DHTestSupport.call(cb -> DHHttpRequest.INSTANCE.heartbeat("ak", "tok", "r1", cb));
        // The heartbeat form has no enable_video_chat field, so the flag only appears on the
        // fetch.
        assertNull(form(server.takeRequest()).get("enable_video_chat"));
    }

    private static Object fetch() {
        // Passes ak, agent1, an empty string, tok and three nulls. It returns whatever reaches the
        // callback: a DHRoomInfoAndConfig on success or a NetError.
        return DHTestSupport.call(cb -> DHHttpRequest.INSTANCE.fetchDigitalRoomInfo("ak", "agent1", "", "tok", null, null, null, cb));
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new TreeMap<>();
        // The body is split on & and then at the first =. The limit of 2 keeps any = inside a
        // value, but every pair must contain an =, or kv[1] does not exist.
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }
}
