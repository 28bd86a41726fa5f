/*
 * Tests DHAMUUpwardServiceImpl in two ways. The first builds a full digital-human room against
 * local servers for the cloud, RTC signalling and speech config, found through system properties.
 * It follows the room from the upward success log through the start PAM event, playback reference
 * audio, mic muting and recognition, up to destroy and the close PAM event. The second drives the
 * service directly and checks how a denied RECORD_AUDIO permission and a missing network reach its
 * callback. TestMic audio is shared across tests, so setUp waits for any earlier recorder to be
 * released.
 */
package com.baidu.digitalhuman.amu.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import aec.PlayCache;
import app.audio.SharedRecordInputStream;
import app.audio.TestMic;
import com.baidu.digitalhuman.DHTestSupport;
import com.baidu.digitalhuman.DigitalRuntime;
import com.baidu.digitalhuman.entry.DigitalHumanCreator;
import com.baidu.digitalhuman.entry.HBXDigitalHumanEntry;
import com.baidu.digitalhuman.interfaces.DHConstants;
import com.baidu.digitalhuman.interfaces.model.DHAsrParams;
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallUpwardService;
import com.baidu.digitalhuman.interfaces.videocall.IDigitalHumanRoom;
import com.baidu.digitalhuman.videocall.DigitalHumanRoomImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import speech.asr.AsrManager;
import standin.dhcloud.DigitalHumanCloud;
import standin.rtc.RtcServer;
import standin.upload.ConfigServer;

/** The AMU voice upstream: a room whose cloud asks for it, and the ASR events it turns into AMU errors. */
@RunWith(RobolectricTestRunner.class)
public class DHAMUUpwardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each PAM event the cloud receives, stored as its message id, a space and the JSON
     * body.
     */
    private final List<String> pams = Collections.synchronizedList(new ArrayList<>());
    private final List<String> upward = Collections.synchronizedList(new ArrayList<>());
    private ConfigServer config;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the speech SDK finds this server through speech.config.url,
        // which tearDown clears.
        config = ConfigServer.start(0);
        System.setProperty("speech.config.url", config.url("/configupdate"));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        TestMic.feed(new byte[0]);
        // An empty feed and the wait for the shared input stream to clear keep an earlier test's
        // recorder from serving this one.
        TestMic.await("an earlier recorder released", () -> SharedRecordInputStream.sInnerSourceInputStream == null);
    }

    @After
    public void tearDown() {
        config.stop();
        System.clearProperty("speech.config.url");
    }

    @Test
    public void roomWithAmuUpstreamRecognisesPostsPamEventsMutesAndCancelsOnDestroy() throws Exception {
        // The cloud must listen on cloudPort because the request code keeps the first host it saw
        // for the whole process.
        int port = DHTestSupport.cloudPort();
        // The credentials map pairs ak1 with tok, matching the key and token the room is created
        // with below.
        DigitalHumanCloud cloud = DigitalHumanCloud.start(port, "app", Collections.singletonMap("ak1", "tok"));
        cloud.listeners.add(new DigitalHumanCloud.Listener() {
            @Override
            public void onPamEvent(String messageId, String pam) {
                pams.add(messageId + " " + pam);
            }
        });
        RtcServer rtc = RtcServer.start(0, cloud, 80);
        System.setProperty("rtc.signal.host", "127.0.0.1:" + rtc.port());
        try {
            // the SDK's own entry, without the app's playback-only network
            HBXDigitalHumanEntry.INSTANCE.initSdk();
            // Debug mode is a process-wide setting, so the finally block turns it back off.
            DigitalRuntime.INSTANCE.setDebugMode(true);
            IDigitalHumanRoom room = DigitalHumanCreator.INSTANCE.createDigitalHumanRoom(app, "ak1", "a1", "tok",
                    null, null, null, null);
            room.setup();
            // asr.ready → the upward callback's success
            TestMic.await("upward success", () -> ShadowLog.getLogsForTag("DigitalLog").stream()
                    .anyMatch(l -> l.msg.endsWith("upwardService onSuccess")));
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            // Added after the upward success, so the list records only events from this point on.
            AsrManager.engine.addListener((name, params, data, offset, length) -> events.add(name));
            TestMic.await("start pam", () -> !pams.isEmpty());
            // The message id is 36 characters of hex digits and dashes, then a dash and a number;
            // the room name is dh_ plus the room id a1 and a number. The name is kept so the close
            // event can be matched against it.
            assertTrue(pams.get(0), pams.get(0).matches("[0-9a-f-]{36}-\\d+ \\{\"type\":\"start\",\"room_name\":\"dh_a1_\\d+\"}"));
            String roomName = new JSONObject(pams.get(0).split(" ")[1]).getString("room_name");

            // playback audio is the AEC reference
            long limit = PlayCache.refBuffer.limit;
            byte[] frame = TestMic.utterance(16000, .5);
            ((DigitalHumanRoomImpl) room).getUpwardService().onPlaybackAudioFrame(frame, 16000, 1);
            // The reference buffer's limit grows by exactly the frame's byte count, so the whole
            // frame is appended before onPlaybackAudioFrame returns.
            assertEquals(limit + frame.length, PlayCache.refBuffer.limit);

            // muted, speech is not heard; unmuted, it is
            assertTrue(room.turnOffMic());
            TestMic.feed(TestMic.utterance(24000, .9, .9, .9, .9, .9));
            // There is no event to wait for, so the looper is pumped for about 1.5 seconds; the
            // absence of asr.begin is proved only over that window.
            for (int i = 0; i < 150; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertFalse(events.toString(), events.contains("asr.begin"));
            assertTrue(room.turnOnMic());
            TestMic.feed(TestMic.utterance(24000, .9, .9, .9, .9, .9));
            TestMic.await("speech heard", () -> events.contains("asr.begin"));

            // Destroying the room must cancel recognition, ending in asr.exit, and send a close
            // event for the same room under a new message id.
            room.destroy();
            TestMic.await("asr.exit after cancel", () -> events.contains("asr.exit"));
            TestMic.await("close pam", () -> pams.size() == 2);
            assertTrue(pams.get(1).endsWith(" {\"type\":\"close\",\"room_name\":\"" + roomName + "\"}"));
            assertNotEquals(pams.get(0).split(" ")[0], pams.get(1).split(" ")[0]);
        } finally {
            // Restores debug mode and stops both servers even when an assertion fails.
            DigitalRuntime.INSTANCE.setDebugMode(false);
            rtc.stop();
            cloud.stop();
        }
    }

    @Test
    public void permissionAndNetworkFailuresAndExitBecomeAmuErrors() throws Exception {
        // The ASR and event URLs point at loopback port 9, and no room or cloud is involved.
        DHAMUUpwardServiceImpl service = new DHAMUUpwardServiceImpl(app,
                new DHAsrParams("1", "k", "http://127.0.0.1:9/asr", null, "dev-1", "http://127.0.0.1:9/dcs_event", null, null));
        service.setUpwardCallback(new IDHVideoCallUpwardService.VideoCallUpwardCallback() {
            @Override
            public void onSuccess() {
                upward.add("success");
            }

            @Override
            public void onError(DHConstants.ErrorType errorType, String errorCode, String errorMsg,
                                DHConstants.SubErrorType subErrorType, String subErrorCode, boolean fatalError) {
                upward.add(errorType + " " + errorCode + " " + errorMsg);
            }
        });
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        service.setupUpward();
        // Three callbacks arrive: success from setup first, then the permission error, then the
        // error for the ASR exit.
        TestMic.await("exit", () -> upward.size() == 3);
        assertEquals(Arrays.asList("success", "AMU_SPEECH_ERROR 9001 无录音权限错误", "AMU_SPEECH_ERROR -2 ASR 收音退出"), upward);

        upward.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With no active network info, the second setup reports the network error as its middle
        // callback; only that entry is checked.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.setupUpward();
        TestMic.await("exit", () -> upward.size() == 3);
        assertEquals("AMU_SPEECH_ERROR 2100 收音上行网络错误", upward.get(1));
    }
}
