/*
 * Tests three rules of the RTC room code under Robolectric: parseRemoteMediaInfo reading a
 * query-style media string into RtcParameterSettings, the delayed escalation of a publish failure
 * to an error, and SDKStatistics.validateParams. A shared handler turns each error, warning and
 * send-media-state callback into a short string in events, so each test checks the exact order of
 * callbacks with one assertEquals on events.toString().
 */
package com.baidu.rtc.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The room helper's media-info and publish-state rules and the join parameter checks. */
@RunWith(RobolectricTestRunner.class)
public class BaiduRtcRoomImpTest {
    /**
     * Filled in callback order; the publish test clears it between its two cases so the second
     * assertion sees only its own callbacks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Records only error, warning and send-media-state calls, and each string keeps just the
     * fields the assertions compare, so warnings and media states carry no message text.
     */
    private final IRtcEventHandler handler = new IRtcEventHandler() {
        public void onError(int code, String msg, Bundle bundle) { events.add("error " + code + " " + msg); }
        public void onWarning(int code, String msg, Bundle bundle) { events.add("warning " + code); }
        public void onSendMediaState(int mediaType, int state) { events.add("media " + mediaType + " " + state); }
    };

    @Test
    public void remoteMediaInfoSetsCodecsAndSize() {
        BaiduRtcRoomImp room = new BaiduRtcRoomImp();
        RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
        // Values come back lower-cased ("H263" becomes "h263", "PCMA" becomes "pcma") and
        // "vp=640x480" splits into width 640 and height 480.
        room.parseRemoteMediaInfo("vc=H263&ac=PCMA&vp=640x480", settings);
        assertEquals("h263 pcma 640x480", settings.VideoCodec + " " + settings.AudioCodec + " "
                + settings.videoWidth + "x" + settings.videoHeight);
        assertTrue(settings.hasVideo && settings.hasAudio);

        // An unsupported video codec turns video off.
        room.parseRemoteMediaInfo("vc=vp9&ac=opus", settings);
        assertFalse(settings.hasVideo);
        assertTrue(settings.hasAudio);
    }

    @Test
    public void aVideoPublishFailureStillStandingAfterFiveSecondsIsAnError() {
        BaiduRtcRoomImp room = new BaiduRtcRoomImp();
        // Assigned directly so the room's callbacks reach the recording handler.
        room.eventHandler = handler;
        room.onVideoPublishState(false);
        // Moving the paused main looper's clock five seconds runs the delayed check: warning 601
        // and media state "1 2" are recorded first, then error 510 because the failure is still
        // standing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[warning 601, media 1 2, error 510 ERR_PUBLISH_VIDEO_FAILED]", events.toString());

        // Recovered within the five seconds: no error.
        events.clear();
        room.onAudioPublishState(false);
        // Success reported before the five seconds pass leaves only warning 602 and media "2 1",
        // with no error after the delay.
        room.onAudioPublishState(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[warning 602, media 2 1]", events.toString());
    }

    @Test
    public void joinParametersAreChecked() {
        SChannelData.ChannelConfig config = new SChannelData.ChannelConfig();
        config.appId = "app";
        config.token = "tk";
        config.roomName = "room";
        RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
        // Fails first because userId is still zero, recorded as the first error 500 in the
        // assertion below.
        assertFalse(SDKStatistics.validateParams(config, settings, handler));

        config.userId = 7;
        // With a nonzero userId, the second failure comes from UDP signal mode combined with
        // enablePruneSignal false; the assertion matches the message text as the code emits it.
        settings.signalChannelMode = RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_UDP;
        settings.enablePruneSignal = false;
        assertFalse(SDKStatistics.validateParams(config, settings, handler));
        assertEquals("[error 500 Param Error userId cann't be zero, "
                + "error 500 RTC_SIGNAL_CHANNEL_MODE_KCP, but params.enablePruneSignal = false]", events.toString());

        // Turning pruning on clears the last condition, so validateParams returns true.
        settings.enablePruneSignal = true;
        assertTrue(SDKStatistics.validateParams(config, settings, handler));
    }
}
