/*
 * Tests the process-wide OTA model manager, using `ShadowOtaServiceJNI` (which records pid, module
 * and versions) and a local `OtaServer`. Models are laid out under tmp: updated ones in "update",
 * built-in copies in "buildin". `initOta` returns 0 both when disabled and when it succeeds,
 * returns -3 without "ota_root", and rewrites the built-in copies on each call. A finished
 * download is recorded in the default `SharedPreferences` as `ota_event_name` and
 * `ota_event_param`, which `init(context)` then acts on. Static `SpeechUtils` OTA settings are
 * reset after every test.
 */
package app.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.speechutil.SpeechUtils;

import com.baidu.algota.OtaServiceJNI;
import com.baidu.algota.ShadowOtaServiceJNI;

import speech.asr.AsrManager;
import speech.asr.InitParams;
import standin.ota.OtaServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same instance serves every test, so its state carries across them.
     */
    private final OtaManager ota = AlgorithmHolder.instance;
    private Context context;
    private File update;
    private File buildin;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        update = new File(tmp.getRoot(), "update");
        buildin = new File(tmp.getRoot(), "buildin");
    }

    @After
    public void tearDown() {
        SpeechUtils.enableOta = false;
        // Tests set these static paths, so they are blanked to keep later tests independent.
        SpeechUtils.otaVadModelPath = SpeechUtils.otaWakModelPath = SpeechUtils.otaAecModelPath = SpeechUtils.otaUpdatePath = "";
        SpeechUtils.otaBuildinPath = SpeechUtils.otaRootPath = "";
    }

    private HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", "1537");
        // The default URL points at port 1 on loopback; tests that need the server replace it.
        params.put("ota_url", "http://127.0.0.1:1/ota/update");
        params.put("ota_root", new File(tmp.getRoot(), "ota").getPath());
        params.put("ota_update_path", update.getPath());
        params.put("ota_buildin_path", buildin.getPath());
        return params;
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Puts new models in the OTA client's pool, as a finished download leaves them, and records the event. */
    private String readyInPool(String event) throws Exception {
        // The pool path comes from the native OTA client.
        String pool = OtaServiceJNI.nativeGetModelPoolPath();
        write(new File(pool, "aec.mdl"), "BDSPEECH AEC MODEL 1.1.0\n");
        write(new File(pool, "vad.pkg"), "BDSPEECH VAD MODEL 1.1.0\n");
        // The preference editor's in-memory values are visible at once, even though `apply` writes
        // to disk later.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ota_event_name", event)
                .putString("ota_event_param", "{\"ota_file_path\":\"" + pool + "\"}").apply();
        return pool;
    }

    @Test
    public void initOtaIsOffByDefaultAndNeedsItsKeyParams() {
        // With OTA off, `initOta` reports 0 but creates no update directory.
        assertEquals(0, ota.initOta(context, params(), new HashMap(), new HashMap()));
        assertFalse(update.exists());

        SpeechUtils.enableOta = true;
        HashMap<String, String> params = params();
        params.remove("ota_root");
        // Without "ota_root", `initOta` returns -3, again before creating anything.
        assertEquals(-3, ota.initOta(context, params, new HashMap(), new HashMap()));
        assertFalse(update.exists());
    }

    @Test
    public void initOtaReadsVersionsAndKeepsTheBuiltInModelsEqualToTheAssets() throws Exception {
        SpeechUtils.enableOta = true;
        File aec = new File(tmp.getRoot(), "aec.mdl");
        // The model's first line carries its version, and the native client is expected to be told
        // 2.0.1.
        write(aec, "BDSPEECH AEC MODEL 2.0.1\nweights");
        HashMap<String, String> algRes = new HashMap<>();
        algRes.put("aec", aec.getPath());

        assertEquals(0, ota.initOta(context, params(), algRes, new HashMap()));
        assertEquals("2.0.1", ShadowOtaServiceJNI.algorithms.get("aec"));
        assertEquals(1537, ShadowOtaServiceJNI.pid);
        assertEquals("speech-asr", ShadowOtaServiceJNI.module);
        File builtInAec = new File(buildin, "aec.mdl");
        // The built-in copy is written with its own header, 1.0.0, not the contents of the
        // resource passed in.
        assertEquals("BDSPEECH AEC MODEL 1.0.0\n", read(builtInAec));
        assertTrue(new File(buildin, "vad.pkg").exists());
        // With no update present, the built-in copy's absolute path is the one used.
        assertEquals(builtInAec.getAbsolutePath(), SpeechUtils.otaAecModelPath);
        assertEquals("vad: 1.0.0; aec: 1.0.0; ", ota.getAllAlgVersion());

        // A changed built-in copy is rewritten at the next `initOta`.
        write(builtInAec, "BDSPEECH AEC MODEL 0.9.0\n");
        assertEquals(0, ota.initOta(context, params(), algRes, new HashMap()));
        assertEquals("BDSPEECH AEC MODEL 1.0.0\n", read(builtInAec));
    }

    /** Waits until the OTA client's requests so far are answered and acted on (its executor runs them in turn). */
    private static void awaitRequests() throws Exception {
        // The executor runs tasks in turn, so once an empty task completes, every earlier request
        // is done; waiting is capped at 60 s.
        app.ota2.OtaManager.getInstance().executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }

    @Test
    public void theSdksInitFetchesNewerModelsFromTheOtaServerAndTheNextInitUsesThem() throws Exception {
        OtaServer server = OtaServer.start(0);
        // The property is set only for this test and cleared in the finally block.
        System.setProperty("speech.config.url", "http://127.0.0.1:1/configupdate");
        try {
            // OTA is turned on through `AsrManager`'s switches here, not by setting
            // `SpeechUtils.enableOta`.
            AsrManager.applySwitches(new JSONObject().put("enable_ota_check", "1"));
            core.KeyData keys = new core.KeyData(1);
            keys.keyMap = new HashMap<>(Map.of("pid", "1537", "device_id", "dev-1"));
            InitParams init = new InitParams(keys);
            init.baseParams = params();
            init.baseParams.put("ota_url", server.url("/ota/update"));
            // The server first offers aec 0.9.8, older than the built-in 1.0.0, so the first check
            // leaves the pool empty and records no event.
            server.publish("aec", "0.9.8", write(new File(tmp.getRoot(), "old/aec.mdl"), "BDSPEECH AEC MODEL 0.9.8\n"));
            AsrManager.init(context, init);
            awaitRequests();
            assertEquals("speech-asr", server.requests.get(0).getString("module"));
            String pool = OtaServiceJNI.nativeGetModelPoolPath();
            assertArrayEquals(new String[0], new File(pool).list());
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("ota_event_name", ""));

            File aec = write(new File(tmp.getRoot(), "published/aec.mdl"), "BDSPEECH AEC MODEL 1.2.0\nweights");
            File vad = write(new File(tmp.getRoot(), "published/vad.pkg"), "BDSPEECH VAD MODEL 1.1.0\n");
            server.publish("aec", "1.2.0", aec);
            server.publish("vad", "1.1.0", vad);
            // Advancing the main looper by `timeoutMs` brings on the next check, the second
            // request asserted below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.ota2.OtaManager.timeoutMs));
            awaitRequests();
            assertEquals(2, server.requests.size());
            // The newer aec 1.2.0 and vad 1.1.0 land in the pool, and "ota.ready" is recorded.
            assertEquals(read(aec), read(new File(pool, "aec.mdl")));
            assertEquals(read(vad), read(new File(pool, "vad.pkg")));
            assertEquals("ota.ready", PreferenceManager.getDefaultSharedPreferences(context).getString("ota_event_name", ""));

            // Clearing the flag lets `init` run again, and this time it takes up the ready models.
            AsrManager.initialized = false;
            AsrManager.init(context, init);
            // The versions now come from the updated models, and the aec path points into the
            // update directory.
            assertEquals("vad: 1.1.0; aec: 1.2.0; ", ota.getVersion());
            assertEquals(new File(update, "aec.mdl").getAbsolutePath(), SpeechUtils.otaAecModelPath);
            // Waits for the check this init queued.
            awaitRequests();
        } finally {
            server.stop();
            System.clearProperty("speech.config.url");
        }
    }

    @Test
    public void aModelTheOtaServerWithdrawsIsRevertedAtTheNextInit() throws Exception {
        OtaServer server = OtaServer.start(0);
        try {
            SpeechUtils.enableOta = true;
            server.publish("aec", "1.2.0", write(new File(tmp.getRoot(), "published/aec.mdl"), "BDSPEECH AEC MODEL 1.2.0\n"));
            server.publish("vad", "1.1.0", write(new File(tmp.getRoot(), "published/vad.pkg"), "BDSPEECH VAD MODEL 1.1.0\n"));
            HashMap<String, String> params = params();
            params.put("ota_url", server.url("/ota/update"));
            // This first `initOta` and the check after it bring in both published models.
            assertEquals(0, ota.initOta(context, params, new HashMap(), new HashMap()));
            awaitRequests();
            server.withdraw("aec");
            assertEquals(0, ota.initOta(context, params, new HashMap(), new HashMap()));
            // Right after the withdrawal, `initOta` still uses the updated aec.
            assertEquals(new File(update, "aec.mdl").getAbsolutePath(), SpeechUtils.otaAecModelPath);
            awaitRequests();

            // Reverting happens in `init(context)`: the update directory empties, and the built-in
            // models and versions 1.0.0 return.
            ota.init(context);
            assertArrayEquals(new String[0], update.list());
            assertEquals(new File(buildin, "aec.mdl").getAbsolutePath(), SpeechUtils.otaAecModelPath);
            assertEquals("vad: 1.0.0; aec: 1.0.0; ", ota.getVersion());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aReadyEventWhosePoolIsGoneKeepsTheBuiltInModels() throws Exception {
        SpeechUtils.enableOta = true;
        assertEquals(0, ota.initOta(context, params(), new HashMap(), new HashMap()));
        // A ready event names a pool directory that does not exist.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ota_event_name", "ota.ready")
                .putString("ota_event_param", "{\"ota_file_path\":\"" + new File(tmp.getRoot(), "gone") + "\"}").apply();
        ota.init(context);
        // With its pool gone, the ready event leaves the built-in aec in use.
        assertEquals(new File(buildin, "aec.mdl").getAbsolutePath(), SpeechUtils.otaAecModelPath);
    }

    @Test
    public void executeRevertDropsTheUpdatedAndPooledModels() throws Exception {
        SpeechUtils.enableOta = true;
        assertEquals(0, ota.initOta(context, params(), new HashMap(), new HashMap()));
        // An update and pooled models are both in place before the revert.
        String pool = readyInPool("ota.ready");
        write(new File(update, "aec.mdl"), "BDSPEECH AEC MODEL 1.1.0\n");

        ota.executeRevert(context);
        assertArrayEquals(new String[0], update.list());
        assertArrayEquals(new String[0], new File(pool).list());
        // After `executeRevert`, both directories are empty and no aec path is set.
        assertEquals("", SpeechUtils.otaAecModelPath);
    }
}
