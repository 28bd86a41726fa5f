/*
 * Drives the ASR event channel end to end under Robolectric. Commands go in through sendCommand,
 * and every event the channel emits is recorded as a name plus its JSON params, which await then
 * polls for while pumping the main looper. Audio comes either from the test microphone or from a
 * PCM file named by the infile parameter, and each expected result is the text in the .txt that
 * shares the PCM's base name. The tests share static state in SpeechUtils, BDSSDKLoader,
 * MicrophoneServer and TestMic, so each one resets what it changes and waits for the recorder to
 * be released.
 */
package app.speech.event;

import static app.util2.SpeechUtils.createEventManager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Looper;

import app.audio.MicrophoneServer;
import app.audio.TestMic;
import app.ota.AlgorithmHolder;
import app.speechutil.PrefsStore;
import app.speechutil.SpeechUtils;

import com.baidu.speech.core.BDSCoreJniInterface;
import com.baidu.speech.core.BDSSDKLoader;

import event.AsrEngine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamingEventChannelTest {
    /**
     * Two distinct level sequences for TestMic.utterance, so the two corpus PCMs differ and the
     * mic audio built from LIGHTS_ON can be told apart from the window recording.
     */
    private static final double[] LIGHTS_ON = {0, 0, 0, .9, .9, .3, .3, 1, 1, 1, .5, .2, .8, .8, 0, 0, 0};
    private static final double[] WINDOW_DOWN = {0, .5, .5, .5, .5, .5, .5, .1, .1, .9, .9, 0};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list is wrapped with Collections.synchronizedList so the listener can add while await
     * reads; iterating still needs the list's own lock, which await and names take.
     */
    private final List<String[]> events = Collections.synchronizedList(new ArrayList<>());
    private StreamingEventChannel channel;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        // a new process: nothing has loaded the speech library, no AsrManager.init ran
        Field loaded = BDSSDKLoader.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        // what startAsr sets before the first start
        SpeechUtils.feedReflectMethod = "";
        SpeechUtils.aecModelPath = "missing-aec.mdl";
        channel = (StreamingEventChannel) createEventManager(app, "asr");
        // Only the event name and params are kept; data, offset and length are dropped, so no test
        // here can inspect binary payloads.
        channel.addListener((name, params, data, offset, length) -> events.add(new String[]{name, params}));
    }

    /** Runs the main looper until an event named name, with value under key, arrives; returns its params. */
    private JSONObject await(String name, String key, Object value) throws Exception {
        // Polls up to 1000 rounds. Each round idles the main looper so posted callbacks run, scans
        // the whole history, then sleeps 10 ms, giving roughly ten seconds before the failure
        // lists the names seen so far.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (String[] e : events) {
                    // Matching compares strings, so an int value works against a numeric field:
                    // 8001 becomes "8001", and optString on {"error":8001} also gives "8001". A
                    // null key matches on the name alone. Events are never removed, so the first
                    // match in arrival order is returned and awaits need not follow event order.
                    if (e[0].equals(name) && (key == null || String.valueOf(value).equals(new JSONObject(e[1]).optString(key)))) {
                        return new JSONObject(e[1]);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " never came: " + names());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (String[] e : events) {
                names.add(e[0]);
            }
        }
        return names;
    }

    @Test
    public void recognisesWhatTheMicHearsRefusesASecondStartAndCancelClosesTheMicServer() throws Exception {
        File corpus = tmp.newFolder("corpus");
        // The two PCM files and their transcripts form the corpus that the CORPUS_PROPERTY system
        // property points at; each .txt shares its .pcm's base name.
        Files.write(new File(corpus, "lights.pcm").toPath(), TestMic.utterance(16000, LIGHTS_ON));
        Files.write(new File(corpus, "lights.txt").toPath(), "打开车灯".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(corpus, "window.pcm").toPath(), TestMic.utterance(16000, WINDOW_DOWN));
        Files.write(new File(corpus, "window.txt").toPath(), "打开车窗".getBytes(StandardCharsets.UTF_8));
        System.setProperty(BDSCoreJniInterface.CORPUS_PROPERTY, corpus.getPath());
        TestMic.feed(TestMic.utterance(24000, LIGHTS_ON));

        channel.sendCommand("asr.start", "{\"decoder\":0}", null);
        // The second start arrives while the first is still running; it is answered with
        // asr.finish carrying error 8001, while the first start goes on to its final result.
        channel.sendCommand("asr.start", "{\"decoder\":0}", null);
        await("asr.finish", "error", 8001);

        assertEquals("打开车灯", await("asr.partial", "result_type", "final_result").getString("best_result"));
        await("asr.finish", "error", 0);
        await("asr.exit", null, 0);
        // The address is read before cancel because cancel sets serverSocket to null.
        String address = MicrophoneServer.serverSocket.getLocalSocketAddress().getName();

        // Cancel must close the microphone server: the static socket is cleared, the instance list
        // is emptied, and a new connect to the old address has to throw IOException.
        channel.sendCommand("asr.cancel", "", null);
        assertEquals(null, MicrophoneServer.serverSocket);
        assertTrue(MicrophoneServer.instances.isEmpty());
        try {
            new LocalSocket().connect(new LocalSocketAddress(address));
            fail("the mic server still accepts");
        } catch (IOException expected) {
            // closed
        }
        System.clearProperty(BDSCoreJniInterface.CORPUS_PROPERTY);
        TestMic.awaitRecorderReleased();
    }

    @Test
    public void recognisesPcmFilesByTheTextBesideEach() throws Exception {
        File window = tmp.newFile("window.pcm");
        Files.write(window.toPath(), TestMic.utterance(16000, WINDOW_DOWN));
        Files.write(new File(window.getParent(), "window.txt").toPath(), "打开车窗".getBytes(StandardCharsets.UTF_8));
        channel.sendCommand("asr.start", new JSONObject().put("infile", window.getPath()).toString(), null);
        assertEquals("打开车窗", await("asr.partial", "result_type", "final_result").getString("best_result"));
        await("asr.exit", null, 0);
        channel.sendCommand("asr.cancel", "", null);
        File pcm = tmp.newFile("lights.pcm");
        Files.write(pcm.toPath(), TestMic.utterance(16000, LIGHTS_ON));
        Files.write(new File(pcm.getParent(), "lights.txt").toPath(), "打开车灯".getBytes(StandardCharsets.UTF_8));
        channel.sendCommand("asr.start", new JSONObject().put("infile", pcm.getPath()).toString(), null);
        // Matching on best_result works even though the earlier window partial is still in the
        // history, because its value differs.
        await("asr.partial", "best_result", "打开车灯");
        channel.sendCommand("asr.cancel", "", null);
        TestMic.awaitRecorderReleased();
    }

    @Test
    public void withoutRecordAudioAStartFinishesWith9001AndExits() throws Exception {
        // Only RECORD_AUDIO is revoked, while INTERNET stays granted from setUp. The server count
        // is taken first to prove that this start opens no microphone server.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        int servers = MicrophoneServer.instances.size();
        channel.sendCommand("asr.start", "{}", null);
        assertEquals(9001, await("asr.finish", "error", 9001).getInt("sub_error"));
        await("asr.exit", null, 0);
        // The exact list proves the run emits no partial result and no other event.
        assertEquals(List.of("asr.ready", "asr.begin", "asr.end", "asr.finish", "asr.exit"), names());
        assertEquals(servers, MicrophoneServer.instances.size());
    }

    @Test
    public void aStartAfterThreeOtaCrashesRevertsTheOtaModelsAndZeroesTheCounters() throws Exception {
        SpeechUtils.enableOta = true;
        try {
            File update = tmp.newFolder("update");
            HashMap<String, String> params = new HashMap<>();
            params.put("pid", "1537");
            params.put("ota_url", "http://127.0.0.1:1/ota/update");
            params.put("ota_root", tmp.newFolder("ota").getPath());
            params.put("ota_update_path", update.getPath());
            params.put("ota_buildin_path", tmp.newFolder("buildin").getPath());
            assertEquals(0, AlgorithmHolder.instance.initOta(app, params, new HashMap(), new HashMap()));
            // A model file in the update folder plus an asr crash count of 3 set up the revert
            // case; the wak counter starts at 1 to show it is zeroed as well.
            Files.write(new File(update, "aec.mdl").toPath(), "BDSPEECH AEC MODEL 1.1.0\n".getBytes(StandardCharsets.UTF_8));
            PrefsStore.saveInt(app, "asr_ota_crash_detect", 3);
            PrefsStore.saveInt(app, "wak_ota_crash_detect", 1);

            File pcm = tmp.newFile("window.pcm");
            Files.write(pcm.toPath(), TestMic.utterance(16000, WINDOW_DOWN));
            channel.sendCommand("asr.start", new JSONObject().put("infile", pcm.getPath()).toString(), null);
            // Checked right after sendCommand returns and before any looper pumping, so the revert
            // must already have emptied the update folder by then.
            assertArrayEquals(new String[0], update.list());
            await("asr.exit", null, 0);
            channel.sendCommand("asr.cancel", "", null);
            TestMic.awaitRecorderReleased();
            assertEquals(0, app.getSharedPreferences(PrefsStore.PREFS_NAME, 0).getInt("asr_ota_crash_detect", -1));
            assertEquals(0, app.getSharedPreferences(PrefsStore.PREFS_NAME, 0).getInt("wak_ota_crash_detect", -1));
        } finally {
            SpeechUtils.enableOta = false;
            // These OTA paths and the flag are statics that outlive the test, so they are cleared
            // even when an assertion fails.
            SpeechUtils.otaVadModelPath = SpeechUtils.otaWakModelPath = SpeechUtils.otaAecModelPath = SpeechUtils.otaUpdatePath = "";
            SpeechUtils.otaBuildinPath = SpeechUtils.otaRootPath = "";
        }
    }
}
