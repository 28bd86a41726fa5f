/*
 * Sets up and starts speech recognition through one shared event engine. init runs one-time
 * process setup from a parameter map: native loader, optional echo-cancellation selector,
 * statistics upload, log level and log file, OTA algorithm init, config download, debug audio dump
 * and automatic debug requests, each optional step gated by a static flag in SpeechUtils. startAsr
 * merges the caller's JSON with uploaded per-pid parameters and lets applyLogLevel and
 * applySwitches update global logging and those same flags. It then fills in defaults and derived
 * values and sends the result to the engine as an asr.start command, preceded by a keyword load
 * when a decoder is selected. Every field is static, so each call affects the whole process.
 */
package speech.asr;

import app.audiodebug.AudioUploadHandler;
import app.audiodebug.BackgroundTask;
import app.audiodebug.DebugController2;
import app.audiodebug.DebugHolder;

import dump.AutoRequest;
import dump.DumpHub;
import dump.DumpWriter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.speech.aec.AECJni;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.easr.HPFProcessJni;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AudioConfig;
import app.dsp.AudioProcessor;
import aec.AecInstance;
import aec.AecProcessor;
import app.audio.SharedRecordInputStream;
import app.speechutil.PatternUtil;
import app.speechutil.SpeechUtils;
import dcs.DcsData;
import nativelog.NativeLogConfig;
import app.ota.AlgorithmHolder;
import speech.upload.ConfigUploader;
import speech.upload.UploadTask;
import speech.upload.UploaderHolder;
import ipc.client.IpcManager;
import ipc.client.IpcManagerHolder;
import app.util.CommonUtils;

/**
 * Every member is static, so the abstract class serves only as a holder for process-wide state and
 * entry points.
 */
public abstract class AsrManager {

    /**
     * Set by both init and startAsr; the latest call wins.
     */
    public static Context appContext;

    /**
     * Created on the first startAsr and reused after that. Each later start only adds its
     * listener (one already added is not added again).
     */
    public static EventSource engine;
    /**
     * Decoder chosen by the most recent startAsr: 0 unless the params carry grammar (then 1) or an
     * explicit decoder value. A non-zero value makes startAsr send a keyword load before
     * asr.start.
     */
    public static int decoderType;
    /**
     * Set only at the very end of a full init, so any early return, such as an OTA failure, leaves
     * it false and the next init runs every step again from the top.
     */
    public static boolean initialized;

    static {
        new LinkedBlockingQueue<>();
        new ArrayList<>();
    }

    /**
     * Does nothing unless params.params contains both pid and device_id, and nothing after one
     * complete run. Failures in the native loader, the log-level parse, the log-file JSON and the
     * config-file read are caught and logged, and init carries on; only a negative initOta result
     * stops it part way.
     */
    public static void init(Context context, InitParams params) {
        HashMap paramMap = params.params;
        if (paramMap != null && paramMap.containsKey("pid") && paramMap.containsKey("device_id")) {
            if (initialized) {
                return;
            }
            appContext = context.getApplicationContext();
            String pid = (String)paramMap.get("pid");
            String deviceId = (String)paramMap.get("device_id");
            try {
                // A Throwable from the native loader is swallowed so the rest of init still runs.
                BDSSDKLoader.b();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (SpeechUtils.enableAec) {
                AecProcessor aecProcessor = AecInstance.instance;
                // Locking the shared instance keeps two threads from both creating a selector
                // handle; the hasSelectInit flag makes selectInit run at most once through this
                // path.
                synchronized (aecProcessor) {
                    LogUtil.b("c", "[initSelect]  hasSelectInit = " + aecProcessor.hasSelectInit);
                    if (!aecProcessor.hasSelectInit) {
                        aecProcessor.selectHandle = AECJni.selectInit();
                        aecProcessor.hasSelectInit = true;
                    }
                    LogUtil.b("c", "[initSelect] hasSelectInit = " + aecProcessor.hasSelectInit + ", mSelectHandle = " + aecProcessor.selectHandle);
                }
            }
            Logger logger = SharedRecordInputStream.LOGGER;
            context.getApplicationContext();
            if (SpeechUtils.enableStats) {
                // Shares one context between the analysis interceptor and the upload manager,
                // starts the uploader's background task on its executor, and tags uploads with the
                // pid plus a fixed suffix, e.g. pid 123 gives 123.1.6.1. The IPC center service is
                // bound before statistics are marked enabled.
                AnalysisInterceptor statisticManager = AnalysisInterceptor.getInstance();
                statisticManager.context = context.getApplicationContext();
                app.asr.AsrManager.getInstance().context = statisticManager.context;
                app.asr.AsrManager uploader = app.asr.AsrManager.getInstance();
                BackgroundTask uploadTask = uploader.handler;
                uploader.executor.execute(uploadTask);
                app.asr.AsrManager versionUploader = app.asr.AsrManager.getInstance();
                String uploadVersion = pid + ".1.6.1";
                LogUtil.e("AnalysisUpload", CommonUtils.concatStrings("setUploadVersion = ", uploadVersion));
                versionUploader.uploadVersion = uploadVersion;
                String statsTag = IpcManager.TAG;
                IpcManager statsReporter = IpcManagerHolder.instance;
                statsReporter.analysisInterceptor = statisticManager;
                statsReporter.bindCenterService(statisticManager.context);
                statisticManager.enabled = true;
            }
            HashMap logParams = params.params;
            if (logParams != null && logParams.size() != 0) {
                String logLevel = null;
                // When log_level is missing, logLevel stays null, parseInt throws, and the catch
                // keeps the previous LogUtil.b level.
                if (logParams.size() != 0 && logParams.containsKey("log_level")) {
                    logLevel = (String)logParams.get("log_level");
                }

                try {
                    LogUtil.b = Integer.parseInt(logLevel);
                    Log.d("d", "handleAsrParams getLogLevel: " + LogUtil.b);
                } catch (Exception e) {
                    LogUtil.c("d", e.getMessage());
                }

            }
            // openSDKLogFile holds a JSON string; a missing folder gives an empty string and a
            // missing size gives NaN, both of which openSdkLogFile rejects. Malformed JSON is only
            // printed.
            if (params.params.containsKey("openSDKLogFile")) {
                try {
                    JSONObject paramsObj = new JSONObject((String)params.params.get("openSDKLogFile"));
                    String logFolderPath = paramsObj.optString("log_folder_path");
                    double logFileSize = paramsObj.optDouble("log_file_size");
                    boolean logFileMode = paramsObj.optBoolean("log_file_mode");
                    openSdkLogFile(logFolderPath, logFileSize, logFileMode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Missing maps are created here because initOta and the upload task below read them;
            // pid and device_id are copied in only when the maps lack them.
            if (params.baseParams == null) {
                params.baseParams = new HashMap<>();
            }
            if (params.algResMap == null) {
                params.algResMap = new HashMap<>();
            }
            if (params.deviceParams == null) {
                params.deviceParams = new HashMap<>();
            }
            SpeechUtils.putIfAbsent(params.baseParams, "pid", pid);
            SpeechUtils.putIfAbsent(params.deviceParams, "device_id", deviceId);
            // A negative result ends init before the config upload, dump writer and auto requests,
            // and without setting initialized.
            int ret = AlgorithmHolder.instance.initOta(context, params.baseParams, params.algResMap, params.deviceParams);
            if (ret < 0) {
                Log.d("d", "OtaEngine.getInstance().initOta ret" + ret);
                return;
            }
            Log.d("d", "initOta algResMap: " + params.algResMap + ", otaRet: " + ret);

            ConfigUploader configUploader = UploaderHolder.DEFAULT_UPLOADER;
            HashMap uploadParams = params.params;
            HashMap uploadDeviceParams = params.deviceParams;
            configUploader.context = context.getApplicationContext();
            File configFile = new File(ConfigUploader.getConfigFilePath(context));
            String defaultConfig = ConfigUploader.getDefaultConfig(context);
            configUploader.setConfig(defaultConfig);
            String fileContent = "";
            String configVersion;
            // An empty or unparsable default config gives an empty version string.
            if (!TextUtils.isEmpty(defaultConfig) && !TextUtils.isEmpty("version")) {
                try {
                    configVersion = new JSONObject(defaultConfig).optString("version", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                    configVersion = "";
                }
            } else {
                configVersion = "";
            }
            configUploader.configVersion = configVersion;
            if (!TextUtils.isEmpty(configFile.getAbsolutePath())) {
                // The config file is prepared before it is read below.
                ConfigUploader.prepareConfigFile(context, configFile.getAbsolutePath(), false);
            }
            String absolutePath = configFile.getAbsolutePath();
            // Try-with-resources closes both reader and stream; a missing or unreadable file is
            // logged and leaves fileContent empty, so the default config is used instead.
            try (FileInputStream stream = new FileInputStream(new File(absolutePath));
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                // readLine drops line endings and lines are joined with nothing between them, so a
                // file with lines a and b gives ab.
                StringBuilder builder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                fileContent = builder.toString();
            } catch (Exception e) {
                LogUtil.c("e", CommonUtils.concat("readParamsFromFile error: ", absolutePath, ", msg: ").append(e.getMessage()).toString());
            }
            // the saved config file wins over the default one when it could be read
            if (TextUtils.isEmpty(fileContent)) {
                LogUtil.c("e", CommonUtils.concatStrings("initConfigParams read from file failed! default: ", defaultConfig));
            } else {
                defaultConfig = fileContent;
            }
            configUploader.parseConfig(-1, defaultConfig);
            // The upload task gets the original params map and the device map, which now holds
            // device_id; it is queued only while the uploader's executor exists and is not shut
            // down.
            ExecutorService executor = configUploader.executor;
            if (executor != null && !executor.isShutdown()) {
                executor.execute(new UploadTask(configUploader, uploadParams, uploadDeviceParams));
            }

            if (SpeechUtils.enableDebugDump) {
                // A pid that does not parse as an int becomes -1.
                int pidInt = SpeechUtils.parseIntOrDefault(-1, pid);
                String cuid = (String)params.deviceParams.get("device_id");
                DumpWriter dumpWriter = DumpHub.writer;
                // The writer's own initialized flag, set before the thread is created, makes the
                // sdk_upload_audio thread start at most once per process.
                if (!dumpWriter.initialized) {
                    dumpWriter.initialized = true;
                    HandlerThread uploadThread = new HandlerThread("sdk_upload_audio");
                    uploadThread.start();
                    dumpWriter.handler = new AudioUploadHandler(dumpWriter, uploadThread.getLooper(), 3);
                    dumpWriter.pid = pidInt;
                    dumpWriter.cuid = cuid;
                    if (!dumpWriter.initialized) {
                        String[] warning = {"Request switch failed, UploadManager not init"};
                        if (5 >= LogUtil.b) {
                            Log.w("[BDASR_LOG] ".concat("j"), LogUtil.a(warning));
                            LogUtil.h("[BDASR_LOG] ".concat("j"), LogUtil.a(warning));
                        }
                    }
                    // Message 30001 is the first work sent to the new handler thread;
                    // AudioUploadHandler decides what it does.
                    Message message = dumpWriter.handler.obtainMessage(30001);
                    dumpWriter.handler.sendMessage(message);
                }
            }

            if (SpeechUtils.enableFileLog) {
                AutoRequest autoRequest = AutoRequest.getInstance();
                HashMap requestParams = params.params;
                HashMap requestDeviceParams = params.deviceParams;
                // As with the dump writer, an unparsable pid becomes -1.
                autoRequest.pid = SpeechUtils.parseIntOrDefault(-1, (String)requestParams.get("pid"));
                autoRequest.cuid = (String)requestDeviceParams.get("device_id");
                LogUtil.e("h", "config pid :" + autoRequest.pid + ", cuid:" + autoRequest.cuid);
                AutoRequest runningRequest = AutoRequest.getInstance();
                LogUtil.b("h", "enableAutoRequest");
                // The running flag, read and written under the instance lock, keeps a second
                // switchRequest thread from starting; applySwitches clears it under the same lock.
                // Message 100 sent here is the one applySwitches removes when debug logging is
                // turned off.
                synchronized (runningRequest) {
                    if (runningRequest.running) {
                        LogUtil.e("h", "auto request is running");
                    } else {
                        (runningRequest.thread = new HandlerThread("switchRequest")).start();
                        AudioUploadHandler handler = new AudioUploadHandler(runningRequest, runningRequest.thread.getLooper(), 2);
                        runningRequest.handler = handler;
                        runningRequest.running = true;
                        handler.sendEmptyMessage(100);
                    }
                }
                // Debug upload starts only when the controller's loadConfig returns true.
                DebugController2 debugController = DebugHolder.controller;
                debugController.enabled = true;
                if (debugController.loadConfig()) {
                    debugController.startDebugUpload();
                }
            }
            initialized = true;
        }
    }

    /**
     * Sends the params as a keyword-load command; before the first startAsr creates the engine it
     * only logs.
     */
    public static void loadKws(JSONObject params) {
        LogUtil.e("d", "loadKws: " + engine);
        if (engine != null) {
            LogUtil.e("d", "send asr.loadKws param: " + params.toString());
            engine.sendCommand("asr.kws.load", params.toString(), null);
        }

    }

    /**
     * Needs a non-empty folder and a positive size. A NaN size, which optDouble returns for a
     * missing key, is rejected as well.
     */
    public static void openSdkLogFile(String logFolderPath, double logFileSize, boolean logFileMode) {
        LogUtil.b("d", "openSDKLogFile, path: " + logFolderPath + ", fileSize: " + logFileSize + ", append: " + logFileMode);
        if (!(logFolderPath == null) && !logFolderPath.isEmpty() && !(logFileSize <= 0.0D) && !Double.isNaN(logFileSize)) {
            LogUtil.a = true;
            LogUtil.nativeOpenLogFile(logFolderPath, logFileSize, logFileMode);
        } else {
            LogUtil.b("d", "invalid input");
        }

    }

    /**
     * Each enable_* key changes its SpeechUtils flag only for the string 1 or 0; any other
     * non-empty value is logged and ignored, and absent keys leave flags unchanged. Flags changed
     * here are the ones a later init reads to decide which optional steps run.
     */
    public static void applySwitches(JSONObject params) {

        String key = "";
        if (params.has("enable_aec")) {
            key = params.optString("enable_aec", "");
            if (!key.isEmpty()) {
                LogUtil.e("d", "ParamsManager update enable_aec:" + key);
                if (key.equals("1")) {
                    SpeechUtils.enableAec = true;
                } else if (key.equals("0")) {
                    SpeechUtils.enableAec = false;
                }
            }
        }

        // enable_upload_audio_check drives enableDebugDump, the flag init checks before starting
        // the dump writer.
        if (params.has("enable_upload_audio_check")) {
            key = params.optString("enable_upload_audio_check", "");
            if (!key.isEmpty()) {
                LogUtil.e("d", "ParamsManager update enable_upload_audio_check:" + key);
                if (key.equals("1")) {
                    SpeechUtils.enableDebugDump = true;
                } else if (key.equals("0")) {
                    SpeechUtils.enableDebugDump = false;
                }
            }
        }

        if (params.has("enable_ota_check")) {
            key = params.optString("enable_ota_check", "");
            if (!key.isEmpty()) {
                LogUtil.e("d", "ParamsManager update enable_ota_check:" + key);
                if (key.equals("1")) {
                    SpeechUtils.enableOta = true;
                } else if (key.equals("0")) {
                    SpeechUtils.enableOta = false;
                }
            }
        }

        if (params.has("enable_statistic_data_check")) {
            key = params.optString("enable_statistic_data_check", "");
            if (!key.isEmpty()) {
                LogUtil.e("d", "ParamsManager update enable_statistic_data_check:" + key);
                if (key.equals("1")) {
                    SpeechUtils.enableStats = true;
                } else if (key.equals("0")) {
                    SpeechUtils.enableStats = false;
                }
            }
        }

        if (params.has("enable_debug_log_check")) {
            key = params.optString("enable_debug_log_check", "");
            if (!key.isEmpty()) {
                LogUtil.e("d", "ParamsManager update enable_debug_log_check:" + key);
                if (key.equals("1")) {
                    SpeechUtils.enableFileLog = true;
                } else if (key.equals("0")) {
                    // Turning debug logging off also stops automatic requests: under the lock init
                    // uses, it clears running, drops pending message 100, stops the client and
                    // quits the handler's looper. The debug controller's firstStart is reset
                    // afterwards.
                    SpeechUtils.enableFileLog = false;
                    AutoRequest autoRequest = AutoRequest.getInstance();
                    LogUtil.b("h", "disableAutoRequest");
                    synchronized (autoRequest) {
                        autoRequest.running = false;
                        Handler pendingHandler = autoRequest.handler;
                        if (pendingHandler != null) {
                            pendingHandler.removeMessages(100);
                        }
                        autoRequest.client.stop();
                        Handler looperHandler = autoRequest.handler;
                        if (looperHandler != null) {
                            looperHandler.getLooper().quit();
                        }
                    }
                    DebugHolder.controller.firstStart = true;
                }
            }
        }

        if (params.has("enable_save_audio")) {
            key = params.optString("enable_save_audio", "");
            if (!key.isEmpty()) {
                LogUtil.e("d", "ParamsManager update enable_save_audio:" + key);
                // A value shorter than two characters, such as 1, is replaced by an empty string
                // before reaching genDebugDir.
                if (!TextUtils.isEmpty(key) && key.length() >= 2) {
                    SpeechUtils.genDebugDir(key);
                } else {
                    SpeechUtils.genDebugDir("");
                }
            }
        }

        // optInt gives -1 when the key is absent, so every call overwrites the AEC log level,
        // resetting it to -1 unless the key is sent.
        AecProcessor.logLevel = params.optInt("log_level_aec", -1);
        params.optInt("enable_audio_stereo", -1);
    }

    /**
     * Resolves the log level and applies it to both Java and native logging. 10 is the default and
     * means unset: then an Android loggable check on tag BDSPEECH at VERBOSE (2) or DEBUG (3), or
     * the presence of a marker file, picks 2 or 3, and with none of these the level stays 10. The
     * resolved value is written back into params so the asr.start command carries it too.
     */
    public static void applyLogLevel(JSONObject params) {

        int logLevelInt = params.optInt("log_level", 10);
        LogUtil.e("d", CommonUtils.concatIntString(logLevelInt, "ParamsManager update loglevel:"));
        // An explicit log_level of 10 is treated the same as a missing one.
        if (logLevelInt == 10) {
            if (Log.isLoggable("BDSPEECH", 2)) {
                logLevelInt = 2;
            } else if (Log.isLoggable("BDSPEECH", 3)) {
                logLevelInt = 3;
            } else {
                Pattern pattern = PatternUtil.pattern;
                if ((new File("/sdcard/baidu/audio-rd/bd_log")).exists()) {
                    logLevelInt = 3;
                }
            }

            try {
                params.put("log_level", logLevelInt);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.f("d", e);
            }
        }

        // This is the level other code compares against, e.g. the warning in init logs only when 5
        // >= this value.
        LogUtil.b = logLevelInt;

        NativeLogConfig.getInstance();
        NativeLogConfig.setLogLevel(logLevelInt);

        LogUtil.b("d", "current LogLevel is:" + LogUtil.b);
        // At level 3 or lower, two system properties control saving debug audio: the FETCHWPAUDIO
        // property must equal 1 in any case, and the SINGLE_ASR path property, when set, replaces
        // /sdcard/audio_rd as the base. A fill_engine subdirectory under the base is created if
        // missing; an existing one is only logged.
        if (logLevelInt <= 3) {
            String logTagBDSPEECH = SpeechUtils.getSystemProperty("log.tag.BDSPEECH_PATH_SINGLE_ASR");
            LogUtil.b("d", CommonUtils.newBuilderWithIntAndStrings(logLevelInt, "debugFunction logLevel: ", ", needSaveSingleAsrAudio: ").append("1".equalsIgnoreCase(SpeechUtils.getSystemProperty("log.tag.BDSPEECH_BDSPEECH_FETCHWPAUDIO"))).append(", getSaveSingleAsrAudioPath: ").append(logTagBDSPEECH).toString());
            if ("1".equalsIgnoreCase(SpeechUtils.getSystemProperty("log.tag.BDSPEECH_BDSPEECH_FETCHWPAUDIO"))) {
                String savePath = "/sdcard/audio_rd";
                if (!TextUtils.isEmpty(logTagBDSPEECH)) {
                    savePath = logTagBDSPEECH;
                }

                String separator = File.separator;
                savePath = CommonUtils.appendAndBuild(new StringBuilder(savePath), separator, "fill_engine");
                File saveDir = new File(savePath);
                if (saveDir.exists()) {
                    LogUtil.e("Util", CommonUtils.concatStrings("\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uff0c\u76ee\u6807\u76ee\u5f55\u5df2\u5b58\u5728\uff01 ", savePath));
                } else {
                    // The trailing separator is added only to the logged path; saveDir was built
                    // earlier and is unaffected.
                    if (!savePath.endsWith(separator)) {
                        savePath = CommonUtils.joinStrings(savePath, separator);
                    }
                    if (saveDir.mkdirs()) {
                        LogUtil.e("Util", CommonUtils.concatStrings("\u521b\u5efa\u6210\u529f\uff01", savePath));
                    } else {
                        LogUtil.c("Util", CommonUtils.concatStrings("\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uff01", savePath));
                    }
                }
            }
        }

    }

    /**
     * Synchronized on the class, so concurrent starts build and send their params one at a time.
     * Needs a non-null params object and context; otherwise it only reports the error. The engine
     * is created once, and the listener is added on every start.
     */
    public static synchronized void startAsr(Context context, JSONObject userParams, EventListener listener) {
        if (userParams != null && !TextUtils.isEmpty(userParams.toString()) && context != null) {
            appContext = context.getApplicationContext();

            Log.d("d", "startAsr SDK VERSION_NAME: 4.8.3.300, SDK VERSION_NAME_QA: : 4.8.3.302_1, input params: " + userParams.toString());
            // Upload params are looked up by pid, 0 when absent, and merged with the caller's
            // JSON; the merged object is what every later step reads and changes.
            HashMap uploadParam = UploaderHolder.DEFAULT_UPLOADER.getUploadParams(userParams.optInt("pid", 0));
            JSONObject outputParams = SpeechUtils.mergeJsonObj(userParams, uploadParam);
            Log.d("d", "merged param: " + outputParams.toString());

            // The log level is fixed before applySwitches logs its changes, and both read the
            // merged params.
            applyLogLevel(outputParams);
            applySwitches(outputParams);

            if (engine == null) {
                engine = app.util2.SpeechUtils.createEventManager(context, "asr");
            }

            engine.addListener(listener);

            outputParams.optBoolean("is_llm_scene", false);

            // The HPF flag is set on every start, but its native init runs once per process,
            // guarded by the holder's initialized flag.
            boolean enableHpf = outputParams.optBoolean("mic.enable-hpf", false);
            AudioProcessor.getInstance().enabled = enableHpf;
            if (enableHpf) {
                AudioProcessor hpfHolder = AudioProcessor.getInstance();
                LogUtil.e("a", "[init]hasInit = " + hpfHolder.initialized);
                if (!hpfHolder.initialized) {
                    HPFProcessJni.HPFInit();
                    hpfHolder.initialized = true;
                }
            }

            boolean enableAgc = outputParams.optBoolean("mic.enable-agc", false);
            AudioConfig agcProcessor = AudioConfig.INSTANCE;
            agcProcessor.agcEnabled = enableAgc;
            LogUtil.c("d", "agcEnable " + enableAgc);
            if (enableAgc) {
                // The AGC is AudioProcessor.applyAgc, which works frame by frame and has nothing
                // to set up, so the native AGC's init has no counterpart: agcProcessor.init();
            }

            String dcsData;
            dcsData = outputParams.optString("dcs_data", "");
            // Data is cleared before decoding, so a value that fails to decode leaves none rather
            // than the previous start's data; an empty dcs_data keeps whatever an earlier start
            // stored.
            if (!TextUtils.isEmpty(dcsData)) {
                DcsData.data = null;
                byte[] dcsArr = DcsData.decode(dcsData);
                if (dcsArr != null) {
                    DcsData.data = dcsArr;
                }
            }

            SpeechUtils.feedReflectMethod = outputParams.optString("feed_reflect_method");
            LogUtil.b("d", "SpeechConstant.FEED_REFLECT_METHOD:" + SpeechUtils.feedReflectMethod);
            // Any JSONException in this block, such as a non-integer vad.endpoint-timeout read by
            // getInt, skips the remaining defaults, but asr.start is still sent below with what
            // was filled so far.
            try {
                if (!outputParams.has("asr_start_time")) {
                    dcsData = String.valueOf(System.currentTimeMillis());
                    outputParams.put("asr_start_time", dcsData);
                }
                // enable-early-return is defaulted only together with vad, so a caller that sets
                // vad gets no early-return default.
                if (!outputParams.has("vad")) {
                    outputParams.put("vad", 2);
                    if (!outputParams.has("enable-early-return")) {
                        outputParams.put("enable-early-return", true);
                    }
                }
                if (!outputParams.has("nlu")) {
                    outputParams.put("nlu", "enable");
                }
                if (!outputParams.has("auth")) {
                    outputParams.put("auth", false);
                }
                if (!outputParams.has("dumi_client_id")) {
                    outputParams.put("dumi_client_id", "dumiclientid");
                }
                // This mic description is always overwritten, using the channel count from the
                // shared record stream.
                HashMap<String, Object> pam = new HashMap();
                pam.put("available_mic", SharedRecordInputStream.mChannelNum);
                pam.put("is_model_aec", 1);
                JSONObject appInfo = new JSONObject(pam);
                outputParams.put("decoder-server-dep.pam", appInfo);
                if (!outputParams.has("enable_combined.tts")) {
                    outputParams.put("enable_combined.tts", true);
                }
                if (!outputParams.has("enable_config.tts")) {
                    // The TTS config goes in as a JSON string, not a nested object.
                    JSONObject config = new JSONObject();
                    try {
                        config.put("ctp", 10);
                        config.put("lan", "zh");
                        config.put("aue", 4);
                        config.put("rate", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.f("d", e);
                    }
                    outputParams.put("enable_config.tts", config.toString());
                }
                if (outputParams.has("outfile")) {
                    outputParams.put("accept-audio-data", true);
                }
                // A positive head-silence duration is divided by ten with integer division, e.g.
                // 3000 becomes 300 and 5 becomes 0; zero or a negative value removes the key.
                if (outputParams.has("vad.head-sil-duration")) {
                    int headSilDuration = outputParams.optInt("vad.head-sil-duration", 0);
                    if (headSilDuration > 0) {
                        outputParams.put("vad.head-sil-duration", headSilDuration / 10);
                    } else {
                        outputParams.remove("vad.head-sil-duration");
                    }
                }

                // Reset on each start: grammar selects 1 and defaults decoder to 1; an explicit
                // decoder then wins, with optInt giving 0 for a non-numeric value. In both cases a
                // missing model path defaults to a file in the app's native library directory.
                decoderType = 0;
                if (outputParams.has("grammar")) {
                    decoderType = 1;
                    if (!outputParams.has("asr-base-file-path")) {
                        String filePath = context.getApplicationInfo().nativeLibraryDir + "/libbd_model_easr_dat.so";
                        outputParams.put("asr-base-file-path", filePath);
                    }
                    if (!outputParams.has("decoder")) {
                        outputParams.put("decoder", decoderType);
                    }
                }

                if (outputParams.has("decoder")) {
                    decoderType = outputParams.optInt("decoder");
                    LogUtil.e("d", "ParamsManager update decoder:" + decoderType);
                    if (!outputParams.has("asr-base-file-path")) {
                        String filePath = context.getApplicationInfo().nativeLibraryDir + "/libbd_model_easr_dat.so";
                        outputParams.put("asr-base-file-path", filePath);
                    }
                }

                String curKey = "";
                if (!TextUtils.isEmpty(curKey)) {
                    outputParams.put("key", curKey);
                }

                // With a positive wakeupTime, the backtrack count is interval*32/1024 capped at
                // wakeupTime. The default interval 2240 gives 70; wakeupTime 500 then gives start
                // index 430, backtrack_time 32*70/10 = 224, and 224 for the decoder, or 208
                // without answer TTS. wakeupTime 50 caps the count at 50, giving start 0 and
                // backtrack_time 160.
                long wakeupTime = outputParams.optLong("wakeupTime", -1L);
                Log.i("d", "wakeupTime=" + wakeupTime);
                long wakeupBacktimeInterval = outputParams.optInt("wakeupbacktime_interval", 2240);
                LogUtil.e("d", "ParamsManager update wakeupbacktime_interval:" + wakeupBacktimeInterval);
                long startPkgIndex;
                if (wakeupTime > 0L) {
                    long realBacktrackPackageNum = Math.min(wakeupTime, wakeupBacktimeInterval * 32L / 1024L);
                    startPkgIndex = wakeupTime - realBacktrackPackageNum;
                    boolean wakeupHaveAnswerTts = outputParams.optBoolean("wakeup_have_answer_tts", true);
                    long customer = 32L * realBacktrackPackageNum / 10L;
                    long frameLenToDecoder;
                    if (wakeupHaveAnswerTts) {
                        frameLenToDecoder = customer;
                    } else {
                        frameLenToDecoder = customer - 16L;
                    }
                    Log.i("d", "realBacktrackPackageNum=" + realBacktrackPackageNum + ", frameLenToDecoder: " + frameLenToDecoder);
                    outputParams.put("wakeup_words", "\u5c0f\u5ea6\u5c0f\u5ea6");
                    outputParams.put("wakeup_status", 1);
                    outputParams.put("backtrack_time", customer);
                    outputParams.put("backtrack_time_to_decoder", frameLenToDecoder);
                    outputParams.put("is_oneshot", 2);
                } else {
                    // Without a wakeup time the start index is the shared stream's write limit
                    // divided by 1024, e.g. 20480 gives 20.
                    outputParams.put("is_oneshot", -1);
                    startPkgIndex = SharedRecordInputStream.getWriteLimit() / 1024L;
                }

                outputParams.put("startPkgIndex", startPkgIndex);
                dcsData = "";
                // The three VAD values are written back so they are always present, defaulting to
                // 40, 70 and 69.
                int minDurationMs = outputParams.optInt("vad.min-speech-duration", 40);
                int maxDurationMs = outputParams.optInt("vad.max-wait-duration", 70);
                int endBackFrames = outputParams.optInt("vad.end-back-frame", 69);
                outputParams.put("vad.min-speech-duration", minDurationMs);
                outputParams.put("vad.max-wait-duration", maxDurationMs);
                outputParams.put("vad.end-back-frame", endBackFrames);
                int endpointTimeoutMs;
                // A positive endpoint timeout replaces two of them: 800 gives max-wait 81 and
                // end-back-frame 80.
                if (outputParams.has("vad.endpoint-timeout")) {
                    endpointTimeoutMs = outputParams.getInt("vad.endpoint-timeout");
                    if (endpointTimeoutMs > 0) {
                        maxDurationMs = endpointTimeoutMs / 10 + 1;
                        outputParams.put("vad.max-wait-duration", maxDurationMs);
                        outputParams.put("vad.end-back-frame", endpointTimeoutMs / 10);
                    }
                }

                if (outputParams.has("decoder-server.url")) {
                    dcsData = outputParams.getString("decoder-server.url");
                    // This 600 is set after the head-silence scaling above, so it is sent
                    // unscaled. It applies only when the URL contains dcs and no head-silence key
                    // remains, which includes a caller value of zero or less removed above.
                    if (!TextUtils.isEmpty(dcsData) && dcsData.contains("dcs") && !outputParams.has("vad.head-sil-duration")) {
                        endpointTimeoutMs = 600;
                        outputParams.put("vad.head-sil-duration", endpointTimeoutMs);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.f("d", e);
            }

            if (engine != null) {
                LogUtil.e("d", "send asr.start param: " + outputParams.toString());
                // loadKws receives the same params object and runs before asr.start, so keywords
                // are loaded first for any non-zero decoder.
                if (decoderType != 0) {
                    loadKws(outputParams);
                }
                engine.sendCommand("asr.start", outputParams.toString(), (byte[])null);
            }

        } else {
            // Toast length 1 is LENGTH_LONG; with no context the message only goes to the log.
            if (context != null) {
                Toast.makeText(context, "语音识别必要参数为空，启动识别失败！", 1).show();
            } else {
                Log.e("d", "语音识别必要参数为空，启动识别失败！");
            }
        }
    }

}
