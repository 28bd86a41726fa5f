/*
 * Tests two roles of `SpeechHub`. As the shared download manager, it fetches a 3001-byte random
 * body from a `MockWebServer`, with or without Range support, and delivers listener callbacks on a
 * dedicated `HandlerThread`. The first request always asks for "bytes=0-". A server that answers
 * 206 then gets two part requests, and one that answers 200 gets a single plain request. As a
 * hand-built mic event manager, its start and stop commands are checked through the sub_error
 * codes it reports once the main looper runs.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.audio.TestMic;
import app.ota.OtaManager;
import app.speechutil.SpeechUtils;

import errors.DownloadException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import support.Bytes;

@RunWith(RobolectricTestRunner.class)
public class SpeechHubTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Seeded with 7, the body is the same on every run.
     */
    private final byte[] body = new byte[3001];
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down by either `onCompleted` or `onFailed`, so the wait ends on success or failure.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private final HandlerThread delivery = new HandlerThread("delivery");

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(body);
        server.start();
        delivery.start();
        // Clearing the static instance makes `getInstance` build a fresh hub for each test.
        SpeechHub.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        delivery.quit();
        server.shutdown();
    }

    /** Serves body in slow blocks: the asked range (206) when ranged, else all of it (200). */
    private void serve(boolean ranged) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A missing header becomes the string "null", which never matches, so such
                // requests get the whole body.
                Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(request.getHeader("Range")));
                int from = 0;
                int to = body.length - 1;
                if (ranged && range.matches()) {
                    from = Integer.parseInt(range.group(1));
                    // An open end like "bytes=1500-" runs to the last byte, and a larger end is
                    // clamped. For "bytes=1500-3000": from 1500, to min(3000, 3000), which serves
                    // 1501 bytes.
                    to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
                }
                // The body trickles out 500 bytes every 20 ms, so 3001 bytes take seven blocks.
                return new MockResponse().setResponseCode(ranged ? 206 : 200)
                        .setBody(new Buffer().write(body, from, to - from + 1)).throttleBody(500, 20, TimeUnit.MILLISECONDS);
            }
        });
    }

    /** Downloads the served file through the shared hub; returns the saved file. */
    private File download() throws Exception {
        File dir = new File(tmp.getRoot(), "so");
        // The saved file takes its name from the URL's last path segment, which is why `libx.so`
        // is expected under dir.
        SpeechHub.getInstance().startDownload(server.url("/lib/libx.so").toString(), dir.getPath(), null,
                delivery.getLooper(), new Bytes() {
                    @Override
                    public void onStarted() {
                        events.add("started");
                    }

                    @Override
                    public void onProgress(long current, long total, int percent) {
                        events.add("progress " + total);
                    }

                    @Override
                    public void onCompleted(String path) {
                        events.add("completed " + path);
                        finished.countDown();
                    }

                    @Override
                    public void onFailed(DownloadException error) {
                        events.add("failed " + error.code);
                        finished.countDown();
                    }
                });
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        File file = new File(dir, "libx.so");
        assertEquals("started", events.get(0));
        // At least one progress report must carry the full body length as its total.
        assertTrue(events.contains("progress " + body.length));
        // The last event must be completion with the saved path; a failure would show up as
        // "failed" and its code.
        assertEquals("completed " + file.getPath(), events.get(events.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // the finished download leaves the hub's task map on the main thread
        for (int i = 0; i < 500 && !((Map<?, ?>) SpeechHub.getInstance().primary).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(((Map<?, ?>) SpeechHub.getInstance().primary).isEmpty());
        return file;
    }

    @Test
    public void rangedDownloadFetchesTwoPartsOverALongerFile() throws Exception {
        File old = new File(tmp.getRoot(), "so/libx.so");
        old.getParentFile().mkdirs();
        // A 70001-byte file already at the target must end up replaced by the 3001-byte body.
        Files.write(old.toPath(), new byte[70_001]);
        serve(true);
        download();
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
        HashSet<String> parts = new HashSet<>();
        parts.add(server.takeRequest().getHeader("Range"));
        parts.add(server.takeRequest().getHeader("Range"));
        HashSet<String> expected = new HashSet<>();
        // The 3001 bytes split into 0-1499 (1500 bytes) and 1500-3000 (1501 bytes). A set is used
        // because the two parts can arrive in either order.
        Collections.addAll(expected, "bytes=0-1499", "bytes=1500-3000");
        assertEquals(expected, parts);
    }

    @Test
    public void serverIgnoringRangesGivesOneDownload() throws Exception {
        serve(false);
        download();
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
        // After a 200 reply to "bytes=0-", the one further request carries no Range, for 2
        // requests in all.
        assertEquals(null, server.takeRequest().getHeader("Range"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void micEventManagerStartsAndStopsTheRecorder() throws Exception {
        SpeechHub mic = micManager();
        mic.sendCommand("mic.start", "{\"audio.source\":1}", null);
        mic.sendCommand("mic.start", null, null);
        mic.sendCommand("mic.stop", "", null);
        mic.sendCommand("mic.stop", "", null);
        // Nothing is reported until the main looper runs, because the events are posted there.
        assertFalse(events.contains("mic.started 0"));
        shadowOf(Looper.getMainLooper()).idle();
        // Traced in order: the first start reports 0, a start while recording 13000, the first
        // stop 0, and a stop with nothing recording 13001.
        assertEquals(List.of("mic.started 0", "mic.started 13000", "mic.stopped 0", "mic.stopped 13001"), events);
    }

    @Test
    @Config(shadows = UnopenedAudioRecord.class)
    public void aRecorderThatFailsToOpenIsReportedAsAMicError() throws Exception {
        micManager().sendCommand("mic.start", "{\"audio.source\":1}", null);
        shadowOf(Looper.getMainLooper()).idle();
        // A recorder whose state is uninitialized turns the start into a single report of 3001.
        assertEquals(List.of("mic.started 3001"), events);
    }

    /** A recorder the device could not set up. */
    @Implements(AudioRecord.class)
    public static class UnopenedAudioRecord {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    private SpeechHub micManager() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An empty feed makes the recorder read silence.
        TestMic.feed(new byte[0]);
        SpeechUtils.aecModelPath = "missing-aec.mdl"; // the AEC model AsrManager.init names
        // the mic manager as util2.SpeechUtils.createEventManager(context, "mic") builds it
        SpeechHub mic = new SpeechHub(2);
        // Here `primary` is a synchronized list, while the download tests read it as a map.
        mic.primary = Collections.synchronizedList(new ArrayList<>());
        // Events are delivered through a handler on the main looper, which is why the test idles
        // it.
        mic.extra = new Handler(Looper.getMainLooper());
        OtaManager controller = new OtaManager(2);
        controller.third = app;
        mic.secondary = controller;
        mic.addListener((name, params, data, offset, length) -> {
            try {
                // Each event is recorded as its name and sub_error. A parse failure, such as a
                // missing key, becomes an `AssertionError`.
                events.add(name + " " + new JSONObject(params).getInt("sub_error"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return mic;
    }
}
