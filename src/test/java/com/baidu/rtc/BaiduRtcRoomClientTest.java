/*
 * Tests the room client's failure paths against a MockWebServer that upgrades the connection to a
 * WebSocket and answers each signalling message through an Answer the test supplies. Setup points
 * rtc.signal.host at that server, creates and initialises a data-only client, and turns its
 * onError and onConnectionStateChanged callbacks into strings in a queue. next reads that queue
 * until a string with the given prefix appears. One test refuses the join; the other accepts it
 * with a media server on a closed port, then logs out twice.
 */
package com.baidu.rtc;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.data.Constants;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.nps.plugin.impl.IRtcPluginManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The room client's own failures, against a signalling server answering the join as each test says. */
@RunWith(RobolectricTestRunner.class)
public class BaiduRtcRoomClientTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A blocking queue, so next can wait for events that arrive on the client's threads.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private BaiduRtcRoomClient room;

    /**
     * Builds the server's reply from the client's parsed message. Any exception it throws becomes
     * an AssertionError.
     */
    private interface Answer {
        JSONObject answer(JSONObject join) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("rtc.signal.host", "127.0.0.1:" + server.getPort());
        room = (BaiduRtcRoomClient) IRtcPluginManager.getInstance().createRtcRoom();
        room.initWithAppId(RuntimeEnvironment.getApplication(), "app", "tok");
        room.setBaiduRtcEventHandler(new IRtcEventHandler() {
            @Override
            public void onError(int errorCode, String msg, Bundle bundle) {
                // getInt is called without a null check, so each error here is expected to carry a
                // bundle.
                events.add("error " + errorCode + " " + msg + " " + bundle.getInt("code"));
            }

            @Override
            public void onConnectionStateChanged(int state, int reason) {
                events.add("state " + state + " " + reason);
            }
        });
        RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
        settings.hasAudio = false;
        settings.hasVideo = false;
        settings.hasData = true;
        room.setParamsSettings(settings);
    }

    @After
    public void tearDown() throws Exception {
        room.destroy();
        server.shutdown();
    }

    @Test
    public void refusedJoinIsALoginError() throws Exception {
        // The reply echoes the join's transaction id and carries brtc error with code 401 and
        // reason "invalid token".
        answerJoin(join -> new JSONObject().put("brtc", "error").put("transaction", join.get("transaction"))
                .put("error", new JSONObject().put("code", 401).put("reason", "invalid token")));
        room.loginRtcRoomWithRoomName("r1", 7, "", new Constants.LoginOptions());
        // The client turns this into error 500, appends "!" to the reason and passes the original
        // 401 as the bundle's code.
        assertEquals("error 500 invalid token! 401", next("error"));
    }

    @Test
    public void unreachableMediaServerFailsIceAndOnlyTheFirstLogoutLeaves() throws Exception {
        // A ServerSocket is opened and closed again on loopback to get a port number that nothing
        // listens on afterwards.
        int closedPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
        answerJoin(join -> {
            JSONArray participants = new JSONArray();
            JSONArray asked = join.getJSONObject("body").getJSONArray("participants");
            // One participant is returned per requested one, keeping its ptype, with handle ids
            // 11, 12 and so on and made-up ICE and DTLS details.
            for (int i = 0; i < asked.length(); i++) {
                participants.put(new JSONObject().put("handleId", 11 + i)
                        .put("ptype", asked.getJSONObject(i).getString("ptype"))
                        .put("sdpInfo", new JSONObject().put("serverIceUfrag", "s" + i).put("serverDtlsRole", "passive")
                                .put("serverDtlsHashing", "sha-256").put("serverDtlsFingerprint", "AA:BB")));
            }
            // A successful join with room id 3 that sends media to the closed port.
            return new JSONObject().put("brtc", "success").put("transaction", join.get("transaction"))
                    .put("data", new JSONObject().put("roomId", 3).put("participants", participants)
                            .put("mediaserver", new JSONObject().put("ip", "127.0.0.1").put("port", closedPort)));
        }, closes);
        room.loginRtcRoomWithRoomName("r1", 7, "", new Constants.LoginOptions());
        // next skips events that do not start with "state 1", and the one it finds must carry
        // reason 2 once the media server cannot be reached.
        assertEquals("state 1 2", next("state 1"));

        // The first logout returns true and closes the socket, which the server records as close
        // code 1001. The second logout returns false, so only the first one leaves the room.
        assertTrue(room.logout());
        assertEquals(Integer.valueOf(1001), closes.poll(10, SECONDS));
        assertFalse(room.logout());
    }

    private void answerJoin(Answer answer) {
        // The closes queue is made here and then ignored.
        answerJoin(answer, new LinkedBlockingQueue<>());
    }

    private void answerJoin(Answer answer, BlockingQueue<Integer> closes) {
        // Each call queues one upgrade response, so only the next connection gets this listener.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    // Every text message is answered, not just the join.
                    webSocket.send(answer.answer(new JSONObject(text)).toString());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Records the client's close code, then completes the close with 1000.
                closes.add(code);
                webSocket.close(1000, null);
            }
        }));
    }

    private String next(String prefix) throws InterruptedException {
        // Each poll waits up to ten seconds. Events without the prefix are thrown away, and a
        // timeout ends the loop with an AssertionError.
        for (String event; (event = events.poll(10, SECONDS)) != null; ) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        throw new AssertionError("no " + prefix);
    }
}
