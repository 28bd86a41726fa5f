/*
 * Runs the same end-to-end join twice, once with QUIC signalling and once with UDP.
 * DigitalHumanCloud serves room info on the cloud port for ak1 with token tok. RtcServer, given
 * that cloud, is reached through the rtc.signal.host system property. For each mode, join fetches
 * a room, logs in first with a wrong token and waits for the refusal, then logs in with the
 * fetched token and waits for the login, the anchor's first frame and a type-10 SEI. Every handler
 * writes a string tagged with its mode into the shared events list.
 */
package com.baidu.rtc;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.audio.TestMic;
import com.baidu.digitalhuman.DHTestSupport;
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult;
import com.baidu.digitalhuman.interfaces.model.DHRoomInfoAndConfig;
import com.baidu.digitalhuman.net.DHHttpRequest;
import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.data.Constants;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings.RtcSignalChannelMode;
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry;
import com.baidu.rtc.nps.plugin.impl.IRtcPluginManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dhcloud.DigitalHumanCloud;
import standin.rtc.RtcServer;

/** The room client's QUIC and UDP signalling, against the cloud and RTC server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BaiduRtcRoomClientModesTest {
    /**
     * A copy-on-write list lets handler threads append while the wait conditions stream over it.
     * The mode prefix keeps QUIC and UDP entries apart, since both joins share this list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void quicAndUdpRoomsJoinSeeTheAnchorWithSeiAndRefuseAWrongToken() throws Exception {
        DigitalHumanCloud cloud = DigitalHumanCloud.start(DHTestSupport.cloudPort(), "app",
                Collections.singletonMap("ak1", "tok"));
        RtcServer rtc = RtcServer.start(0, cloud, 80);
        // The signalling address is set before any login, so every room created afterwards
        // connects to this server.
        System.setProperty("rtc.signal.host", "127.0.0.1:" + rtc.port());
        // The finally block stops both servers even when a join fails.
        try {
            join("a1", RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_QUIC);
            join("a2", RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_UDP);
        } finally {
            rtc.stop();
            cloud.stop();
        }
    }

    private void join(String agent, RtcSignalChannelMode mode) throws Exception {
        Object fetched = DHTestSupport.call(cb -> DHHttpRequest.INSTANCE.fetchDigitalRoomInfo("ak1", agent, "", "tok",
                null, null, null, cb));
        assertTrue(agent + " room fetched: " + fetched, fetched instanceof DHRoomInfoAndConfig);
        DHCloudRoomResult room = ((DHRoomInfoAndConfig) fetched).getCloudRoomData();

        // The refusal is expected as error code 500, the message "invalid token!" and 401 in the
        // bundle's code, the same string the room client test checks.
        IRtcRoomEntry refused = login(room, "wrong", mode);
        TestMic.await(mode + " refusal", () -> events.contains(mode + " error 500 invalid token! 401"));
        // The refused entry is destroyed before the next login, so only one entry per mode is live
        // at a time.
        refused.destroy();

        // started is taken just before the real login, so duration is an upper bound on the
        // elapsed time the login event reports.
        long started = System.currentTimeMillis();
        IRtcRoomEntry joined = login(room, room.getCurrentVideoCallRtcToken(), mode);
        String anchor = mode + " " + room.getRemoteUid();
        TestMic.await(mode + " login, first frame and SEI", () -> events.contains(anchor + " first frame")
                && events.stream().anyMatch(e -> e.startsWith(anchor + " sei {\"type\":10,"))
                && events.stream().anyMatch(e -> e.startsWith(mode + " login ")));
        long duration = System.currentTimeMillis() - started;
        joined.destroy();
        String login = events.stream().filter(e -> e.startsWith(mode + " login ")).findFirst().get();
        // The uid that logged in must be the RTC uid the cloud handed out.
        assertTrue(login, login.startsWith(mode + " login " + room.getCurrentVideoCallRtcUid() + " "));
        // The reported elapsed time is the last space-separated field. It must fall between 0 and
        // the wall time measured here.
        long elapsed = Long.parseLong(login.substring(login.lastIndexOf(' ') + 1));
        assertTrue(login + " within " + duration, elapsed >= 0 && elapsed <= duration);
    }

    private IRtcRoomEntry login(DHCloudRoomResult room, String token, RtcSignalChannelMode mode) {
        // Each login builds a new entry, and the caller must destroy it.
        IRtcRoomEntry entry = IRtcPluginManager.getInstance().createRtcRoom();
        entry.initWithAppId(RuntimeEnvironment.getApplication(), room.getRtcAppId(), token);
        entry.setBaiduRtcEventHandler(new IRtcEventHandler() {
            @Override
            public void onError(int errorCode, String msg, Bundle bundle) {
                // A null bundle adds an empty code, so the strings stay comparable.
                events.add(mode + " error " + errorCode + " " + msg + " " + (bundle == null ? "" : bundle.getInt("code")));
            }

            @Override
            public void onLoginSuccess(long roomId, long uid, int elapsed) {
                events.add(mode + " login " + uid + " " + elapsed);
            }

            @Override
            public void onFirstVideoFrame(long uid, int width, int height) {
                events.add(mode + " " + uid + " first frame");
            }

            @Override
            public void onRecvSEI(long uid, byte[] sei) {
                events.add(mode + " " + uid + " sei " + new String(sei, StandardCharsets.UTF_8));
            }
        });
        RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
        // With audio and video off and data on, the login only exercises signalling and the data
        // path, over the chosen channel mode.
        settings.hasAudio = false;
        settings.hasVideo = false;
        settings.hasData = true;
        settings.signalChannelMode = mode;
        entry.setParamsSettings(settings);
        entry.loginRtcRoomWithRoomName(room.getRoomName(), room.getCurrentVideoCallRtcUid(), "",
                new Constants.LoginOptions());
        return entry;
    }
}
