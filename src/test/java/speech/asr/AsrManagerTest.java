/*
 * Exercises AsrManager against a local ConfigServer. It covers init, the config upload init
 * triggers and its periodic repeat, how startAsr shapes recognition parameters, a recognition from
 * a PCM file, and a debug capture switched on and off by config. setUp starts the server on a free
 * port, publishes its URL in speech.config.url, grants permissions and registers IpcCenterService
 * for bindService; tearDown stops the server and clears the property. Much of the code under test
 * runs on its own threads, so results are awaited with TestMic.await. Tests set static fields of
 * AsrManager, the uploader and the debug controller directly to reach the states they need.
 */
package speech.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import aec.AecInstance;
import app.audio.SharedRecordInputStream;
import app.audio.TestMic;
import app.audiodebug.DebugController2;
import app.audiodebug.DebugHolder;
import app.speechutil.SpeechUtils;

import com.baidu.speech.utils.analysis.AnalysisInterceptor;
import com.baidu.speech.utils.ipc.IpcCenterService;

import dump.AutoRequest;
import dump.DumpHub;
import ipc.client.IpcManagerHolder;
import solteto.SoltetoManager;
import speech.upload.ConfigUploader;
import speech.upload.UploaderHolder;
import standin.upload.ConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsrManagerTest {
    /**
     * Holds the PCM and text files of the recognition test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigServer server;

    @Before
    public void setUp() throws Exception {
        server = ConfigServer.start(0);
        System.setProperty("speech.config.url", server.url("/configupdate"));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        // the IPC centre the SDK binds to, as the system would bind it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IpcCenterService.class),
                Robolectric.setupService(IpcCenterService.class).onBind(null));
        // The AEC model path is set to a name none of these tests creates.
        SpeechUtils.aecModelPath = "missing-aec.mdl";
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("speech.config.url");
    }

    /**
     * Builds a map from alternating key and value arguments, so keys("pid", "1537") maps pid to
     * 1537; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> keys(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static InitParams initParams(HashMap<String, String> keys) {
        // A KeyData whose keyMap is replaced by the given keys, wrapped as the InitParams that
        // init takes.
        core.KeyData data = new core.KeyData(1);
        data.keyMap = keys;
        return new InitParams(data);
    }

    @Test
    public void initNeedsPidAndDeviceIdThenSetsUpTheSdkAndUploadsItsConfig() throws Exception {
        // Both statics are cleared so the first init starts uninitialised.
        AsrManager.initialized = false;
        AsrManager.appContext = null;
        // With pid but no device_id, init leaves both statics untouched.
        AsrManager.init(app, initParams(keys("pid", "1537")));
        assertFalse(AsrManager.initialized);
        assertNull(AsrManager.appContext);

        // Published before the second init, so the upload it starts is answered with version 7 and
        // an endpoint timeout of 800 for pid 1537.
        server.publish("asr", 1537, new JSONObject("{\"version\":\"7\",\"params\":{\"1537\":{\"vad.endpoint-timeout\":800}}}"));
        AsrManager.init(app, initParams(keys("pid", "1537", "device_id", "dev-1")));
        assertTrue(AsrManager.initialized);
        assertTrue(AecInstance.instance.hasSelectInit);
        assertTrue(AnalysisInterceptor.getInstance().enabled);
        assertEquals(AnalysisInterceptor.getInstance(), IpcManagerHolder.instance.analysisInterceptor);
        assertTrue(DumpHub.writer.initialized);
        assertTrue(AutoRequest.getInstance().running);
        assertTrue(DebugHolder.controller.enabled);

        // the config upload: the JSON built from the keys, answered by the server's table for the pid
        ConfigUploader uploader = UploaderHolder.DEFAULT_UPLOADER;
        File saved = new File(ConfigUploader.getConfigFilePath(app));
        // The upload finishes asynchronously; the saved config file containing the version shows
        // the answer was applied.
        TestMic.await("config applied and saved", () -> new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"7\""));
        assertEquals("7", uploader.configVersion);
        // The first request the server received is the JSON built from the keys: pid and module,
        // the device id as cuid, and the SDK and preset versions.
        JSONObject posted = server.requests.get(0);
        assertEquals(1537, posted.getLong("pid"));
        assertEquals("asr", posted.getString("module"));
        assertEquals("dev-1", posted.getJSONObject("device_info").getString("cuid"));
        assertEquals("4.8.3.300", posted.getJSONObject("config").getString("sdk_version"));
        assertEquals("1.0.0", posted.getJSONObject("latest_configupdate_info").getString("config_preset_version"));
        // The 800 published for pid 1537 comes back from the uploader's parameter table.
        assertEquals(800, uploader.getUploadParams(1537).get("vad.endpoint-timeout"));
        assertEquals(0, uploader.getLastResult().getInt("error_code"));
    }

    @Test
    public void withTheNetworkEngineBuiltThePeriodicConfigUploadGoesThroughIt() throws Exception {
        // the engine as SpeechHub's eventpost.start builds it
        SoltetoManager.getInstance().init(app);
        // finally resets the singleton, so later tests do not see this engine.
        try {
            assertNotNull(SoltetoManager.getInstance().engine);
            // a new process: Robolectric has quit the looper threads an earlier test started
            AsrManager.initialized = false;
            // Both flags are cleared so init runs as if for the first time.
            AutoRequest.getInstance().running = false;
            AsrManager.init(app, initParams(keys("pid", "1537", "device_id", "dev-1")));
            // The test waits for the first round's request before changing the published config.
            TestMic.await("a first round", () -> !server.requests.isEmpty());
            server.publish("asr", 1537, new JSONObject("{\"version\":\"9\",\"params\":{}}"));
            // Advancing AutoRequest's own looper by one interval runs the next round, which
            // fetches version 9.
            shadowOf(AutoRequest.getInstance().thread.getLooper()).idleFor(Duration.ofMillis(AutoRequest.intervalMs));
            TestMic.await("next round applied", () -> "9".equals(UploaderHolder.DEFAULT_UPLOADER.configVersion));
        } finally {
            SoltetoManager.instance = null;
        }
    }

    @Test
    public void startShapesTheParamsThenRecognisesToExitAndRelaysTheFinalResult() throws Exception {
        AsrManager.init(app, initParams(keys("pid", "1537", "device_id", "dev-1")));
        // With -1 as the first argument, this installs a table that disables nlu for pid 1537 and
        // turns on the statistics switch pointing at the server's /stats.
        UploaderHolder.DEFAULT_UPLOADER.parseConfig(-1, "{\"params\":{\"1537\":{\"nlu\":\"disable\"}},\"switches\":"
                + "{\"sw_sdk_statistic\":{\"state\":1,\"url\":\"" + server.url("/stats") + "\"}}}");
        List<String[]> sent = new ArrayList<>();
        // This engine only records the commands startAsr sends, so the parameters can be inspected
        // without recognising anything.
        AsrManager.engine = new EventSource() {
            @Override
            public void sendCommand(String action, String params, byte[] payload) {
                sent.add(new String[]{action, params});
            }

            @Override
            public void addListener(EventListener listener) {
            }
        };
        AsrManager.startAsr(app, new JSONObject("{\"pid\":1537,\"decoder\":2,\"vad.endpoint-timeout\":700,\"vad.head-sil-duration\":305}"), null);
        // A kws load is sent before asr.start.
        assertEquals("asr.kws.load", sent.get(0)[0]);
        assertEquals("asr.start", sent.get(1)[0]);
        JSONObject start = new JSONObject(sent.get(1)[1]);
        assertEquals("disable", start.getString("nlu"));
        // From the request, decoder 2 shows as vad 2, the 700 ms endpoint timeout as
        // end-back-frame 70 and max-wait-duration 71, and head silence 305 as 30; nlu comes from
        // the config table.
        assertEquals(2, start.getInt("vad"));
        assertEquals(71, start.getInt("vad.max-wait-duration"));
        assertEquals(70, start.getInt("vad.end-back-frame"));
        assertEquals(30, start.getInt("vad.head-sil-duration"));
        assertTrue(start.getString("asr-base-file-path").endsWith("/libbd_model_easr_dat.so"));

        // a client of the IPC centre, and a recognition on the SDK's own engine
        List<Bundle> relayed = Collections.synchronizedList(new ArrayList<>());
        // Replies to the client are handled on the main looper, and their data bundles are
        // collected.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> relayed.add(msg.getData())));
        TestMic.await("IPC bound", () -> IpcManagerHolder.instance.isBound);
        // The client's Messenger goes to the centre as replyTo of a type 30000 message; the final
        // result later arrives on it.
        Message hello = Message.obtain(null, 30000);
        hello.replyTo = client;
        IpcManagerHolder.instance.centerMessenger.send(hello);
        File pcm = tmp.newFile("window.pcm");
        // window.txt beside the PCM holds the words the partial result is later checked to
        // contain.
        Files.write(pcm.toPath(), TestMic.utterance(16000, 0, .5, .5, .5, .5, .5, .5, .1, .1, .9, .9, 0));
        Files.write(new File(pcm.getParent(), "window.txt").toPath(), "打开车窗".getBytes(StandardCharsets.UTF_8));
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Recognition starts only once an earlier recorder has released the shared input stream.
        TestMic.await("an earlier recorder released", () -> SharedRecordInputStream.sInnerSourceInputStream == null);
        // startAsr then sets engine itself, which the cancel below relies on.
        AsrManager.engine = null;
        AsrManager.startAsr(app, new JSONObject().put("pid", 1537).put("decoder", 0).put("infile", pcm.getPath()),
                (name, params, data, offset, length) -> events.add(name + " " + params));
        TestMic.await("asr.exit", () -> events.stream().anyMatch(e -> e.startsWith("asr.exit")));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("asr.partial") && e.contains("\"best_result\":\"打开车窗\"")));
        // Relayed bundles of type 20 carry the final result text to the IPC client.
        TestMic.await("final result relayed", () -> relayed.stream().anyMatch(b -> b.getInt("KEY_IPC_MSG_TYPE") == 20
                && b.getString("KEY_IPC_MSG_CONTENT").contains("final_result")));
        // Statistics reach the /stats URL set by the config above.
        TestMic.await("analytics uploaded", () -> !server.stats.isEmpty());
        AsrManager.engine.sendCommand("asr.cancel", "", null);
        // The recorder must be released before the test ends, so a later recording can start.
        TestMic.await("recorder released", () -> SharedRecordInputStream.sInnerSourceInputStream == null);
    }

    @Test
    public void aDebugCaptureWritesItsFilesUploadsThemAndStopsWhenSwitchedOff() throws Exception {
        // appContext is set directly in place of running init.
        AsrManager.appContext = app;
        DebugController2 controller = DebugHolder.controller;
        controller.enabled = true;
        // Switches raw debug capture on, with local files under sub_dir capture in the app's files
        // dir and uploads to the server's /bos under the dir prefix dbg, at interval 1.
        String on = "{\"switches\":{\"sw_sdk_debug_raw\":{\"state\":1,\"dir\":\"dbg\",\"sub_dir\":\"/capture\",\"interval\":1,"
                + "\"url\":\"" + server.url("/bos") + "\"}}}";
        UploaderHolder.DEFAULT_UPLOADER.parseConfig(0, on);
        File root = new File(app.getFilesDir(), "capture");
        assertTrue(controller.m_play);
        // Turning the capture on creates the dump_switch file and the first upload folder.
        assertTrue(new File(root, "aw.so_profile/dump_switch").isFile());
        assertTrue(new File(root, "aud_rec/upload0").isDirectory());

        // the AEC dumps the mic into the capture's folder; the next round uploads it
        byte[] mic = TestMic.utterance(16000, .5, .5);
        // resetDebugDir points the AEC's dumps into the capture folder before the mic samples are
        // dumped.
        AecInstance.instance.resetDebugDir();
        AecInstance.instance.dumpPcm(mic, mic.length, 1);
        TestMic.await("mic uploaded", () -> server.files.keySet().stream().anyMatch(k -> k.startsWith("dbg/upload0/") && k.endsWith("/mic_origin.pcm")));
        String key = server.files.keySet().stream().filter(k -> k.endsWith("/mic_origin.pcm")).findFirst().get();
        assertTrue(Arrays.equals(mic, server.files.get(key)));
        // The local copy sits under aud_rec at the key minus its dbg/ prefix;
        // dbg/upload0/x/mic_origin.pcm maps to capture/aud_rec/upload0/x/mic_origin.pcm.
        File local = new File(root, "aud_rec/" + key.substring("dbg/".length()));
        assertTrue(local.isFile());

        // The same config with state 0 switches capture off, which clears m_play and deletes the
        // captured file.
        UploaderHolder.DEFAULT_UPLOADER.parseConfig(0, on.replace("\"state\":1", "\"state\":0"));
        assertFalse(controller.m_play);
        assertFalse(local.exists());
    }
}
