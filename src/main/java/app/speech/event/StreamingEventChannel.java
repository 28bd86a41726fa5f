/*
 * Routes speech-recognition commands to an engine and delivers its callbacks to listeners. The
 * same object also validates key parameters, builds telemetry events and decrypts authenticated
 * stream segments. All six Object fields are reused across these roles, and each role casts them
 * to different types, so an instance works only in the role whose setup filled its fields. For the
 * decrypter, init must run before any decryptSegment call. For event delivery, listeners, handler
 * and the queue field must be set before sendCommand or dispatchCallback. A command goes from
 * sendCommand through precondition checks into an engine message; a callback goes from
 * dispatchCallback through a queue, handleCallback and a posted task to each listener.
 */
package app.speech.event;

import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.subtle.EngineFactory;
import com.google.crypto.tink.subtle.Hkdf;
import com.google.crypto.tink.subtle.StreamSegmentDecrypter;

import streaming.HmacParams;

import app.audio.MicrophoneServer;
import app.audio.MicrophoneStream;
import app.speechutil.ArrayUtil;
import app.speechutil.PrefsStore;
import app.speechutil.SpeechUtils;
import app.ota.AlgorithmHolder;
import app.ota.AlgorithmManager;
import app.ota2.OtaManager;
import app.util.CommonUtils;
import app.support.FallbackHelper;
import aec.AecInstance;
import aec.AecProcessor;
import ipc.client.IpcManager;
import ipc.client.IpcManagerHolder;
import event.AsrEngine;
import event.AsrEventGroups;
import event.EventPayload;
import speech.asr.EventListener;
import speech.asr.EventSource;
import futures.DispatchTask;
import stats.ConsumeStats;
import network.NetworkMonitor;
import app.log.Logger2;
import app.runtime.EncodedPayload;
import app.runtime.EventInternal;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.algota.OtaServiceJNI;
import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.ResampleManager;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both an event source and a stream segment decrypter. The two interfaces share no
 * state except the fields below, whose runtime types change with the role.
 */
public final class StreamingEventChannel implements EventSource, StreamSegmentDecrypter {
    // The fields are shared by several roles of this class (event channel, event builder, segment decrypter).
    public Object listeners;
    /**
     * Holds the prefix type after create and the metadata HashMap for build. After init it holds
     * the 7-byte nonce prefix read from the header. In dispatchCallback it is the ArrayList used
     * as the pending payload queue and as that queue's lock.
     */
    public Serializable autoMetadata;
    /**
     * Holds the name String in create and build, the AES key spec after init, and the Android
     * Context used for preferences in dispatchCallback.
     */
    public Object transportName;
    /**
     * Holds the key-material type after create and the uptime Long for build. After init it holds
     * the Mac instance, and in event paths it is the Android Handler that listener tasks are
     * posted to.
     */
    public Object handler;
    /**
     * Holds the encoder ByteString after create and the event-time Long for build. After init it
     * holds the AES/CTR Cipher, and in sendCommand it is the AsrEngine that commands are forwarded
     * to.
     */
    public Object eventMillis;
    /**
     * Holds the id requirement Integer in create and the optional event code in build. For the
     * decrypter it holds the HmacParams that init and decryptSegment read. sendCommand checks it
     * only for null.
     */
    public Object parameters;

    /**
     * Rejects inconsistent prefix settings before building anything. RAW with any idRequirement
     * throws, and every other prefix type with a null idRequirement throws. For example, RAW with
     * null passes, and a non-RAW type with 42 passes. The fields are then filled in their
     * create-role meanings, so the result is not usable as a listener channel.
     */
    public static StreamingEventChannel create(String transportName, ByteString encoder, KeyData.KeyMaterialType template, OutputPrefixType prefixType, Integer idRequirement) throws GeneralSecurityException {
        if (prefixType == OutputPrefixType.RAW) {
            if (idRequirement != null) {
                throw new GeneralSecurityException("Keys with output prefix type raw should not have an id requirement.");
            }
        } else if (idRequirement == null) {
            throw new GeneralSecurityException("Keys with output prefix type different from raw should have an id requirement.");
        }
        StreamingEventChannel channel = new StreamingEventChannel();
        channel.transportName = transportName;
        // Conversion can fail for names outside printable ASCII, in which case no instance is
        // returned.
        channel.listeners = Util.toBytesFromPrintableAscii(transportName);
        channel.eventMillis = encoder;
        channel.handler = template;
        channel.autoMetadata = prefixType;
        channel.parameters = idRequirement;
        return channel;
    }

    /**
     * Runs once for each payload that dispatchCallback dequeues, before any listener is notified.
     * Only the begin and partial-result types have side effects here.
     */
    public static void handleCallback(EventPayload paramsHolder) {
        String type = paramsHolder.name;
        String data = paramsHolder.params;
        if ("asr.begin".equals(type)) {
            try {
                // snIndex falls back to 0 when missing, so only a second or later session index
                // (above 1) resets the echo-canceller energy. Malformed JSON is logged and
                // swallowed, so a bad payload never stops delivery to listeners.
                int snIndex = new JSONObject(data).optInt("snIndex");
                if (snIndex > 1) {
                    AecInstance.instance.resetEnergyInfo();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                LogUtil.f("EventManagerAsr", e2);
            }
        } else if ("asr.partial".equals(type)) {
            JSONObject result = SpeechUtils.toJsonObject(data);
            // Only partial results whose result_type is final_result are forwarded. The raw data
            // string is passed unchanged to the IPC center.
            if ("final_result".equals(result.optString("result_type"))) {
                String answer = result.optString("best_result");
                String sn = result.optString("sn");
                String tag = IpcManager.TAG;
                IpcManager ipcManager = IpcManagerHolder.instance;
                // The message id depends on which side of the IPC link this process is: 20010 when
                // it is the server, otherwise 30010. The second argument is fixed at 20 for both.
                ipcManager.sendMsgToCenter(ipcManager.isServer ? 20010 : 30010, 20, data);
            }
        } else if ("asr.finish".equals(type)) {
        }
    }

    /**
     * Requires autoMetadata to hold a HashMap; null gives IllegalStateException and any other type
     * fails the cast. A repeated key replaces the earlier value.
     */
    public void addMetadata(String key, String value) {
        HashMap<String, String> metadataMap = (HashMap<String, String>) autoMetadata;
        if (metadataMap == null) {
            throw new IllegalStateException("Property \"autoMetadata\" has not been set");
        }
        metadataMap.put(key, value);
    }

    /**
     * Guarded by the list itself, the same monitor dispatchCallback holds while iterating, so
     * additions wait for an ongoing dispatch to finish. Null listeners and listeners already
     * present (by equals) are ignored, so each listener is notified at most once per payload.
     */
    @Override
    public void addListener(EventListener listener) {
        List<EventListener> list = (List<EventListener>) listeners;
        synchronized (list) {
            if (listener != null) {
                if (!list.contains(listener)) {
                    list.add(listener);
                }
            }
        }
    }

    /**
     * Synchronized because the Mac, the Cipher and the nonce prefix set here are reused by
     * decryptSegment on this instance. The header must contain exactly getHeaderLength() remaining
     * bytes.
     */
    @Override
    public synchronized void init(ByteBuffer header, byte[] entropy) throws GeneralSecurityException {
        HmacParams params = (HmacParams) this.parameters;
        if (header.remaining() != params.getHeaderLength()) {
            throw new InvalidAlgorithmParameterException("Invalid header length");
        }
        // The first header byte must repeat the header length.
        byte version = header.get();
        if (version != params.getHeaderLength()) {
            throw new GeneralSecurityException("Invalid ciphertext");
        }
        // Reads 1 + keySize + 7 header bytes in total; for example, with keySize 16 that is 24
        // bytes. The 7-byte tail is kept as the per-stream nonce prefix that deriveNonce combines
        // with each segment number.
        this.autoMetadata = new byte[7];
        byte[] keyBytes = new byte[params.keySize];
        header.get(keyBytes);
        header.get((byte[]) this.autoMetadata);
        HmacParams params2 = (HmacParams) this.parameters;
        byte[] hkdfInput = entropy;
        // HKDF output is keySize + 32 bytes. With keySize 16 that gives 48 bytes: bytes 0–15
        // become the AES key and bytes 16–47 become the MAC key, as split by the next two lines.
        byte[] derivedKey = Hkdf.computeHkdf(params2.salt, params2.info, keyBytes, hkdfInput, params2.keySize + 32);
        this.transportName = new SecretKeySpec(derivedKey, 0, params.keySize, "AES");
        this.listeners = new SecretKeySpec(derivedKey, params.keySize, 32, params.macAlgorithm);
        // The Cipher and Mac are created once here and re-initialised on every segment. This keeps
        // per-segment work to the init calls.
        this.eventMillis = (Cipher) EngineFactory.CIPHER.getInstance("AES/CTR/NoPadding");
        this.handler = (Mac) EngineFactory.MAC.getInstance(params.macAlgorithm);
    }

    /**
     * Does nothing for a null or empty action. Otherwise it runs optional listener notification,
     * the start preconditions, message assembly and the engine send, and finally resets
     * echo-canceller energy and reports stats. Exceptions inside individual steps are mostly
     * printed and swallowed, so a failing step usually lets later steps run.
     */
    @Override
    public void sendCommand(String action, String params, byte[] payload) {
        try {
            if (!TextUtils.isEmpty(action)) {
                boolean shutdown = false;
                if (action.equals("asr.start")) {
                    // A non-null parameters field makes asr.start first post a type-1 DispatchTask
                    // for every registered listener through the handler, before anything is sent.
                    if (((Exception) this.parameters) != null) {
                        shutdown = true;
                    }
                    if (shutdown) {
                        for (EventListener l2 : (List<EventListener>) this.listeners) {
                            ((Handler) this.handler).post(new DispatchTask(1, this, l2, false));
                        }
                    }
                }
                LogUtil.b("EventManagerAsr", "send ,cmd=" + action);
                // When the field holds no engine, every engine step is skipped and only the energy
                // reset and the stats hook still run.
                AsrEngine eventHandler = (AsrEngine) this.eventMillis;
                FallbackHelper error = null;
                // Each "break send" below leaves only this block. The asr.start energy reset and
                // the stats hook after it still run when a start fails.
                send:
                if (eventHandler != null) {
                    // Setting owner lets logAsrEvents report errors through this channel, so every
                    // error path below depends on this assignment happening first.
                    eventHandler.owner = this;
                    if (TextUtils.isEmpty(action)) {
                        error = new FallbackHelper(3);
                    } else {
                        boolean shutdown2 = false;
                        JSONObject json = SpeechUtils.toJsonObject(params);
                        // Start preconditions run in a fixed order, and the first failure stops
                        // the rest. The codes are 8001 (a start is still pending), 2100 (decoder 0
                        // with no network), 2101 (decoder 0 without INTERNET), 9001 (no
                        // RECORD_AUDIO) and 3100 (VAD type 3 without a model file). Each failure
                        // reports its code, clears pending and sets error so nothing is sent.
                        if ("asr.start".equals(action)) {
                            // pending is set only after a start is sent and cleared on cancel or
                            // on any reported error. A second start before either case reports
                            // 8001 and clears the flag, so a third start passes this check.
                            if (AsrEngine.pending) {
                                try {
                                    String errorCode = AsrEngine.buildErrorCode(8001);
                                    FallbackHelper alert = AsrEventGroups.eventGroups;
                                    StreamingEventChannel manager = eventHandler.owner;
                                    alert.getClass();
                                    FallbackHelper.logAsrEvents(manager, errorCode, false);
                                    AsrEngine.pending = false;
                                    error = new FallbackHelper(3);
                                    shutdown2 = true;
                                } catch (Exception e2) {
                                    LogUtil.c("ASREngine", "postEvent ASR_CMD_START error!");
                                }
                            }
                            if (!shutdown2) {
                                Context context = eventHandler.context;
                                // Reads "basic.decoder" and falls back to "decoder", defaulting to
                                // 0. Only decoder 0 requires a nonzero network status and the
                                // INTERNET permission.
                                int decoder = json.optInt("basic.decoder", json.optInt("decoder"));
                                if (decoder == 0 && ArrayUtil.getNetworkStatus(context) == 0) {
                                    try {
                                        NetworkMonitor.instance.refresh();
                                        String errorCode = AsrEngine.buildErrorCode(2100);
                                        FallbackHelper alert = AsrEventGroups.eventGroups;
                                        StreamingEventChannel manager = eventHandler.owner;
                                        alert.getClass();
                                        FallbackHelper.logAsrEvents(manager, errorCode, true);
                                        AsrEngine.pending = false;
                                        error = new FallbackHelper(3);
                                        shutdown2 = true;
                                    } catch (Exception e3) {
                                        LogUtil.c("ASREngine", "postEvent network error!");
                                    }
                                }
                                if (!shutdown2) {
                                    if (decoder == 0) {
                                        Pattern pattern = ArrayUtil.pattern;
                                        // checkCallingOrSelfPermission returns 0
                                        // (PERMISSION_GRANTED) when granted, so any nonzero value
                                        // is treated as denied.
                                        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != 0) {
                                            try {
                                                NetworkMonitor.instance.refresh();
                                                String errorCode = AsrEngine.buildErrorCode(2101);
                                                FallbackHelper alert = AsrEventGroups.eventGroups;
                                                StreamingEventChannel manager = eventHandler.owner;
                                                alert.getClass();
                                                FallbackHelper.logAsrEvents(manager, errorCode, true);
                                                AsrEngine.pending = false;
                                                error = new FallbackHelper(3);
                                                shutdown2 = true;
                                            } catch (Exception e4) {
                                                e4.printStackTrace();
                                            }
                                        }
                                    }
                                    if (!shutdown2) {
                                        Context context2 = eventHandler.context;
                                        Pattern pattern = ArrayUtil.pattern;
                                        // Unlike the network checks, the audio permission is
                                        // required for every decoder value.
                                        if (context2.checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                                            try {
                                                NetworkMonitor.instance.refresh();
                                                String errorCode = AsrEngine.buildErrorCode(9001);
                                                FallbackHelper alert = AsrEventGroups.eventGroups;
                                                StreamingEventChannel manager = eventHandler.owner;
                                                alert.getClass();
                                                FallbackHelper.logAsrEvents(manager, errorCode, true);
                                                AsrEngine.pending = false;
                                                error = new FallbackHelper(3);
                                                shutdown2 = true;
                                            } catch (Exception e5) {
                                                e5.printStackTrace();
                                            }
                                        }
                                    }
                                    if (!shutdown2) {
                                        String vadModelPath = json.optString("vad.res-path", "");
                                        // A missing "vad" key gives 2. Only type 3 needs a model
                                        // file at vad.res-path.
                                        int vadType = json.optInt("vad", json.optInt("vad", 2));
                                        if (vadType == 3) {
                                            if (!TextUtils.isEmpty(vadModelPath)) {
                                                File vadFile = new File(vadModelPath);
                                                if (!vadFile.exists()) {
                                                    LogUtil.c("ASREngine", "[checkVADModel] vadModelFile is not exist! " + vadFile);
                                                } else {
                                                    // Here shutdown2 means the model was found. It skips
                                                    // the 3100 report while error stays null, so the
                                                    // start continues. An empty path or a missing file
                                                    // falls through to the report.
                                                    shutdown2 = true;
                                                }
                                            }
                                            if (!shutdown2) {
                                                try {
                                                    NetworkMonitor.instance.refresh();
                                                    String errorCode = AsrEngine.buildErrorCode(3100);
                                                    FallbackHelper alert = AsrEventGroups.eventGroups;
                                                    StreamingEventChannel manager = eventHandler.owner;
                                                    alert.getClass();
                                                    FallbackHelper.logAsrEvents(manager, errorCode, true);
                                                    AsrEngine.pending = false;
                                                    error = new FallbackHelper(3);
                                                } catch (Exception e6) {
                                                    LogUtil.c("ASREngine", "postEvent vad model error!");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A null error is the only way into message building. Any error from the
                    // checks above ends the engine work for this command.
                    if (error == null) {
                        JSONObject json2 = SpeechUtils.toJsonObject(params);
                        if ("asr.start".equals(action)) {
                            AlgorithmManager otaManager = AlgorithmHolder.instance;
                            otaManager.getClass();
                            // With OTA enabled, a start cancels any running download, but only
                            // when OtaManager has been initialised; otherwise it just logs.
                            if (SpeechUtils.enableOta) {
                                OtaManager.getInstance().getClass();
                                Logger2.log("a", "cancelDownloader");
                                if (!OtaManager.initialized) {
                                    Logger2.log("a", "Not initialized");
                                } else {
                                    OtaServiceJNI.nativeCancelDownloader();
                                }
                            }
                            int asrOtaCrashCount = eventHandler.context.getSharedPreferences(PrefsStore.PREFS_NAME, 0).getInt("asr_ota_crash_detect", 0);
                            int wakOtaCrashCount = eventHandler.context.getSharedPreferences(PrefsStore.PREFS_NAME, 0).getInt("wak_ota_crash_detect", 0);
                            LogUtil.b("ASREngine", new StringBuilder("wak crash count: ").append(wakOtaCrashCount).append(", asr crash count: ").append(asrOtaCrashCount).toString());
                            // The asr counter grows by one per start and is cleared by lifecycle
                            // callbacks. For example, three starts with no callback leave it at 3,
                            // and the fourth start reverts the algorithm, zeroes both counters and
                            // then stores 1. Either counter reaching 3 triggers the revert.
                            if (wakOtaCrashCount >= 3 || asrOtaCrashCount >= 3) {
                                LogUtil.c("ASREngine", "OTA crash 3 times");
                                if (SpeechUtils.enableOta) {
                                    OtaManager manager2 = OtaManager.getInstance();
                                    manager2.getClass();
                                    OtaManager.setErrorCode(1007);
                                }
                                otaManager.executeRevert(eventHandler.context);
                                PrefsStore.saveInt(eventHandler.context, "asr_ota_crash_detect", 0);
                                PrefsStore.saveInt(eventHandler.context, "wak_ota_crash_detect", 0);
                                asrOtaCrashCount = 0;
                            }
                            // Counted per start; callbacks from the engine clear it again.
                            PrefsStore.saveInt(eventHandler.context, "asr_ota_crash_detect", asrOtaCrashCount + 1);
                            // The decoder is stored on the engine for later use. Only decoder 1
                            // applies the JSON configuration at this point.
                            eventHandler.decoder = json2.optInt("basic.decoder", json2.optInt("decoder"));
                            LogUtil.e("ASREngine", "ParamsManager------------------------------------------------- set decoder:" + eventHandler.decoder);
                            if (eventHandler.decoder == 1) {
                                eventHandler.applyConfig(json2);
                            }
                        }
                        // realtime-data is refreshed on start, stop and cancel. Null or empty
                        // params, or params that fail to parse, leave it null. A parsed object
                        // without the key yields optString's empty string, which is still attached
                        // once below.
                        if (action.equals("asr.start") || action.equals("asr.stop") || action.equals("asr.cancel")) {
                            try {
                                if (params == null || params.equals("")) {
                                    eventHandler.realtimeData = null;
                                } else {
                                    JSONObject tmp = new JSONObject(params);
                                    eventHandler.realtimeData = tmp.optString("realtime-data");
                                }
                            } catch (Exception e8) {
                                e8.printStackTrace();
                                eventHandler.realtimeData = null;
                            }
                        }
                        if (action.equals("asr.start")) {
                            try {
                                // A caller-supplied socket address is used as is. Otherwise a
                                // microphone server is created under key "1" and its address is
                                // written into the parameters. An empty address means creation
                                // failed: error 3001 is reported and the send is skipped.
                                if (!json2.has("audio.socketaddress")) {
                                    String inFile = json2.optString("infile");
                                    eventHandler.multiSpeech = json2.optInt("asr.enable-mutiply-speech", 0) == 1;
                                    // Without multi-speech, every start replaces the shared
                                    // resampler with a new instance, releasing the previous one
                                    // first.
                                    if (!eventHandler.multiSpeech) {
                                        ResampleManager resampleManager = AsrEngine.resampler;
                                        if (resampleManager != null) {
                                            resampleManager.release();
                                        }
                                        AsrEngine.resampler = new ResampleManager();
                                        AsrEngine.resampler.initialize(1, 16000, 24000);
                                    }
                                    // Defaults are channel config 16, source 1 and startPkgIndex
                                    // 0. The input file comes from "infile", which is empty when
                                    // absent.
                                    String socketAddr = MicrophoneServer.createServer("1", inFile, json2.optInt("audio.channel.config", 16), json2.optInt("audio.source", 1), json2.optLong("startPkgIndex"), eventHandler.multiSpeech);
                                    json2.put("audio.socketaddress", socketAddr);
                                    if ("".equals(socketAddr)) {
                                        String errorCode = AsrEngine.buildErrorCode(3001);
                                        FallbackHelper alert = AsrEventGroups.eventGroups;
                                        StreamingEventChannel manager = eventHandler.owner;
                                        alert.getClass();
                                        FallbackHelper.logAsrEvents(manager, errorCode, true);
                                        AsrEngine.pending = false;
                                        break send;
                                    }
                                    // audio_infile_type is set to 1 only when the socket address
                                    // was created here.
                                    json2.put("audio_infile_type", 1);
                                }
                            } catch (Exception e_1) {
                                e_1.printStackTrace();
                            }
                        }
                        // Resume always builds a new server without an input file. It reuses the
                        // multi-speech flag from the last start and uses source 1 when none is
                        // given.
                        if (action.equals("asr.resume")) {
                            boolean b = json2.has("audio.source");
                            try {
                                int source2 = b ? json2.optInt("audio.source") : 1;
                                long startPIndex = json2.optLong("startPkgIndex");
                                String socketAddr2 = MicrophoneServer.createServer("1", "", json2.optInt("audio.channel.config", 16), source2, startPIndex, eventHandler.multiSpeech);
                                json2.put("audio.socketaddress", socketAddr2);
                                if ("".equals(socketAddr2)) {
                                    String errorCode = AsrEngine.buildErrorCode(3001);
                                    FallbackHelper alert = AsrEventGroups.eventGroups;
                                    StreamingEventChannel manager = eventHandler.owner;
                                    alert.getClass();
                                    FallbackHelper.logAsrEvents(manager, errorCode, true);
                                    AsrEngine.pending = false;
                                    break send;
                                }
                            } catch (Exception e_2) {
                                LogUtil.c("ASREngine", e_2.getMessage());
                            }
                        }
                        // A non-empty custom library path is loaded before the configuration is
                        // applied.
                        if ("asr.kws.load".equals(action)) {
                            if (json2.has("asr_library_custom_path")) {
                                String soPath = json2.optString("asr_library_custom_path");
                                if (!TextUtils.isEmpty(soPath)) {
                                    BDSSDKLoader.c(soPath);
                                }
                            }
                            eventHandler.applyConfig(json2);
                        }
                        // initConfig may return an error object; a non-null result ends the block
                        // before anything is sent. If it throws, error keeps its previous value
                        // (null on this path) and the command proceeds.
                        if ("asr.start".equals(action) || "asr.kws.load".equals(action)) {
                            try {
                                error = eventHandler.initConfig(error, json2);
                            } catch (Exception e_7) {
                                LogUtil.c("ASREngine", "postEvent initConfig error!");
                            }
                            if (error != null) {
                                break send;
                            }
                        }
                        if ("asr.start".equals(action)) {
                            // Truncate the output file before a new session.
                            if (!TextUtils.isEmpty(eventHandler.outFile)) {
                                OutputStream out = null;
                                try {
                                    out = new FileOutputStream(eventHandler.outFile);
                                    out.write("".getBytes());
                                } catch (IOException e_3) {
                                    e_3.printStackTrace();
                                } finally {
                                    // Closed in finally, so the file handle is released even when
                                    // the truncating write fails.
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (IOException e_4) {
                                            e_4.printStackTrace();
                                        }
                                    }
                                }
                            }
                            json2.optBoolean("audio.sound-sync", true);
                        }
                        // Every command message carries platform, SDK version, app name and
                        // current network status, whatever the action.
                        BDSMessage msg = new BDSMessage();
                        msg.a = action;
                        msg.b = new HashMap<>();
                        AsrEngine.putParam(msg, "asr_param_key_platform.string", app.util2.SpeechUtils.wrapObject(eventHandler.platform, "java.lang.String"));
                        AsrEngine.putParam(msg, "asr_param_key_sdk_version.string", app.util2.SpeechUtils.wrapObject(eventHandler.sdkVersion, "java.lang.String"));
                        AsrEngine.putParam(msg, "asr_param_key_app.string", app.util2.SpeechUtils.wrapObject(eventHandler.app, "java.lang.String"));
                        AsrEngine.putParam(msg, "asr_param_key_network_status.int", app.util2.SpeechUtils.wrapInt(ArrayUtil.getNetworkStatus(eventHandler.context)));
                        // realtimeData is attached to at most one message and then cleared, so
                        // stale data never reaches a later command.
                        if ((action.equals("asr.start") || action.equals("asr.stop") || action.equals("asr.cancel")) && eventHandler.realtimeData != null) {
                            AsrEngine.putParam(msg, "asr_param_key_realtime_data.string", app.util2.SpeechUtils.wrapObject(eventHandler.realtimeData, "java.lang.String"));
                            eventHandler.realtimeData = null;
                        }
                        // Types and corpora are paired by index, and the corpus text is encoded as
                        // GBK. For example, types ["a","b"] and corpora ["x","y"] give a→"x",
                        // b→"y". A repeated type keeps its last corpus. A corpus array shorter
                        // than the type array throws, and the map is then omitted.
                        if (action.equals("asr.start") && json2.has("kws_upload_type") && json2.has("kws_upload_corpus")) {
                            try {
                                JSONArray uploadType = json2.optJSONArray("kws_upload_type");
                                JSONArray uploadCorpus = json2.optJSONArray("kws_upload_corpus");
                                int size = uploadType.length();
                                HashMap<String, byte[]> uploadCorpusMap = new HashMap<>();
                                int idx = 0;
                                while (idx < size) {
                                    String pid = uploadType.getString(idx);
                                    byte[] cor = uploadCorpus.getString(idx).getBytes("gbk");
                                    uploadCorpusMap.put(pid, cor);
                                    idx++;
                                }
                                AsrEngine.putParam(msg, "kws_param_key_upload_corpus.map<String,byte[]>", app.util2.SpeechUtils.wrapObject(uploadCorpusMap, "java.util.HashMap"));
                            } catch (Exception e_6) {
                                e_6.printStackTrace();
                            }
                        }
                        // asr.config copies only the keys present in the parameters, renaming each
                        // to the engine key shown.
                        if (action.equals("asr.config")) {
                            if (json2.has("vad_enable_long_press.bool")) {
                                AsrEngine.putBoolParam(json2, "vad_enable_long_press.bool", true, msg, "vad_enable_long_press.bool");
                            }
                            if (json2.has("decoder-server.pam")) {
                                AsrEngine.putStringParam(json2, "decoder-server.pam", msg, "asr_param_key_chunk_param.string");
                            }
                            if (json2.has("config_third_data")) {
                                AsrEngine.putStringParam(json2, "config_third_data", msg, "config_third_data.string");
                            }
                            if (json2.has("cookie")) {
                                AsrEngine.putStringParam(json2, "cookie", msg, "asr_param_key_cookie.string");
                            }
                            if (json2.has("tts_end_time")) {
                                AsrEngine.putRawParam(json2, "tts_end_time", msg, "tts_end_time.string");
                            }
                            if (json2.has("debug_file_path")) {
                                AsrEngine.putStringParam(json2, "debug_file_path", msg, "asr_param_key_debug_file_path.string");
                            }
                            if (json2.has("interrupt_tts")) {
                                AsrEngine.putRawParam(json2, "interrupt_tts", msg, "interrupt_server_tts.string");
                                AsrEngine.putRawParam(json2, "interrupt_tts_sn", msg, "interrupt_tts_sn.string");
                            }
                            if (json2.has("cancel_asr_request")) {
                                AsrEngine.putRawParam(json2, "cancel_asr_request", msg, "cancel_asr_request.string");
                                AsrEngine.putBoolParam(json2, "is_cancel_all_asr_request", false, msg, "is_cancel_all_request.bool");
                            }
                        }
                        if (action.equals("asr.pause")) {
                            LogUtil.e("ASREngine", "ASR_CMD_PAUSE msgParam = " + json2);
                            AsrEngine.putStringParam(json2, "last_final_result_sn", msg, "last_final_result_sn.string");
                        }
                        if (action.equals("asr.resume")) {
                            // A negative or missing startPkgIndex becomes 0. For example, -5 is
                            // sent as "0", as a string.
                            long startPIndex2 = Math.max(json2.optLong("startPkgIndex"), 0);
                            LogUtil.e("ASREngine", "ASR_CMD_RESUME startPosition = " + startPIndex2);
                            AsrEngine.putParam(msg, "asr_param_key_audio_position.string", app.util2.SpeechUtils.wrapObject(String.valueOf(startPIndex2), "java.lang.String"));
                            AsrEngine.putStringParam(json2, "audio.socketaddress", msg, "mic_param_key_socket_address.string");
                        }
                        if (action.equals("asr.player.data")) {
                            AsrEngine.putStringParam(json2, "sn", msg, "asr_param_key_glb.string");
                            AsrEngine.putStringParam(json2, "tts_header", msg, "asr_param_key_tts_header.string");
                            // Only the payload length is recorded here, and only for a non-null,
                            // non-empty payload.
                            if (payload != null && payload.length > 0) {
                                AsrEngine.putParam(msg, "asr_param_key_tts_data_len.int", app.util2.SpeechUtils.wrapInt(payload.length));
                            }
                        }
                        if (action.equals("asr.player.pause") && json2.has("pause_tts")) {
                            AsrEngine.putRawParam(json2, "pause_tts", msg, "pause_tts.string");
                            AsrEngine.putRawParam(json2, "pause_tts_sn", msg, "pause_tts_sn.string");
                        }
                        if (action.equals("asr.player.resume") && json2.has("pause_tts")) {
                            AsrEngine.putRawParam(json2, "pause_tts", msg, "resume_tts.string");
                            AsrEngine.putRawParam(json2, "pause_tts_sn", msg, "resume_tts_sn.string");
                        }
                        if (action.equals("asr.text.request")) {
                            LogUtil.e("ASREngine", "ASR_CMD_TEXT_REQUEST msgParam = " + json2);
                            AsrEngine.putStringParam(json2, "reference_text", msg, "reference_txt.string");
                            if (json2.has("decoder-server.pam")) {
                                AsrEngine.putStringParam(json2, "decoder-server.pam", msg, "asr_param_key_chunk_param.string");
                            }
                            if (json2.has("cli_pam")) {
                                AsrEngine.putStringParam(json2, "cli_pam", msg, "asr_param_key_client_param.string");
                            }
                        }
                        // A nonzero return or any Throwable from the engine ends the block. The
                        // pending flag is left unchanged in that case.
                        try {
                            int ret2 = eventHandler.sendMessage(msg);
                            if (ret2 != 0) {
                                break send;
                            }
                        } catch (Throwable e_9) {
                            e_9.printStackTrace();
                            break send;
                        }
                        // Setting pending only after a successful send is what lets the 8001 check
                        // reject an overlapping start.
                        if (action.equals("asr.start")) {
                            AsrEngine.pending = true;
                        }
                        // Cancel removes server "1" and its stream under the instances map's lock.
                        // Only when no server entries remain is the shared server socket closed.
                        if (action.equals("asr.cancel")) {
                            HashMap map = MicrophoneServer.instances;
                            synchronized (map) {
                                LogUtil.b("i", "release and socket server close");
                                map.remove("1");
                                ConcurrentHashMap proxies = MicrophoneServer.clients;
                                MicrophoneStream proxy = (MicrophoneStream) proxies.get("1");
                                if (proxy != null) {
                                    proxy.closeResources();
                                }
                                proxies.remove("1");
                                if (map.size() == 0) {
                                    try {
                                        LogUtil.b("i", "release socket server: " + MicrophoneServer.serverSocket + ", proxy size: " + proxies.size());
                                        if (MicrophoneServer.serverSocket != null) {
                                            MicrophoneServer.serverCreated = false;
                                            // Connect once to unblock the accepting server thread before closing.
                                            LocalSocket reusedSocket = new LocalSocket();
                                            reusedSocket.connect(MicrophoneServer.serverSocket.getLocalSocketAddress());
                                            reusedSocket.close();
                                            MicrophoneServer.serverSocket.close();
                                            // Cleared so later cancels skip the close through the
                                            // null check above.
                                            MicrophoneServer.serverSocket = null;
                                        }
                                    } catch (IOException e_8) {
                                        e_8.printStackTrace();
                                    }
                                }
                            }
                            // Cleared after cancel so the next start passes the 8001 check.
                            AsrEngine.pending = false;
                        }
                    }
                }
                // Runs for every asr.start, including failed ones, because it sits outside the
                // labeled block.
                if (action.equals("asr.start")) {
                    AecProcessor aec = AecInstance.instance;
                    aec.resetEnergyInfo();
                }
                if (SpeechUtils.enableStats) {
                    AnalysisInterceptor.getInstance().onStartEvent(action, params);
                }
            }
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Names each missing required field in order: transportName, encodedPayload, eventMillis,
     * uptimeMillis, autoMetadata. For example, with only the first two null the message is
     * "Missing required properties: transportName encodedPayload". The code in parameters is
     * optional and may be null. A field holding another type fails its cast before the check.
     */
    public EventInternal build() {
        String missing = "";
        if (((String) this.transportName) == null) {
            missing = " transportName";
        }
        if (((EncodedPayload) this.listeners) == null) {
            missing = missing + " encodedPayload";
        }
        if (((Long) this.eventMillis) == null) {
            missing = CommonUtils.concat2(missing, " eventMillis");
        }
        if (((Long) this.handler) == null) {
            missing = CommonUtils.concat2(missing, " uptimeMillis");
        }
        if (((HashMap) this.autoMetadata) == null) {
            missing = CommonUtils.concat2(missing, " autoMetadata");
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(missing));
        }
        EventInternal event = new EventInternal();
        event.transportName = (String) this.transportName;
        event.code = (Integer) this.parameters;
        event.payload = (EncodedPayload) this.listeners;
        event.eventMillis = (Long) this.eventMillis;
        event.uptimeMillis = (Long) this.handler;
        event.metadata = (HashMap) this.autoMetadata;
        return event;
    }

    /**
     * Synchronized because the shared Mac and Cipher are re-initialised per segment. The segment
     * layout is data followed by a tagSize-byte tag. The tag is checked before decryption, so
     * nothing is written to plaintext when the tag is wrong.
     */
    @Override
    public synchronized void decryptSegment(ByteBuffer ciphertext, int segmentNr, boolean isLastSegment, ByteBuffer plaintext) throws GeneralSecurityException {
        int ctPosition = ciphertext.position();
        HmacParams params = (HmacParams) this.parameters;
        // The nonce depends on the stream prefix, the segment number and the last-segment flag.
        // The same data under a different position or flag fails the tag check.
        byte[] nonce = HmacParams.deriveNonce(params, (byte[]) this.autoMetadata, segmentNr, isLastSegment);
        // For example, 100 remaining bytes with tagSize 32 give 68 data bytes and a 32-byte tag.
        // Fewer bytes than tagSize throw.
        int dataSize = ciphertext.remaining() - ((HmacParams) this.parameters).tagSize;
        if (dataSize < 0) {
            throw new GeneralSecurityException("Ciphertext too short");
        }
        int ctLimit = ctPosition + dataSize;
        // The duplicates share content but keep their own position and limit, so the MAC pass
        // leaves the caller's ciphertext position unchanged.
        ByteBuffer ctWithoutTag = ciphertext.duplicate();
        ctWithoutTag.limit(ctLimit);
        ByteBuffer tag = ciphertext.duplicate();
        tag.position(ctLimit);
        ((Mac) this.handler).init((SecretKeySpec) this.listeners);
        ((Mac) this.handler).update(nonce);
        ((Mac) this.handler).update(ctWithoutTag);
        // The MAC covers the nonce followed by the data bytes. The full output is truncated to
        // tagSize before comparison.
        byte[] expectedTag = ((Mac) this.handler).doFinal();
        byte[] expectedTag2 = Arrays.copyOf(expectedTag, ((HmacParams) this.parameters).tagSize);
        byte[] actualTag = new byte[((HmacParams) this.parameters).tagSize];
        tag.get(actualTag);
        // MessageDigest.isEqual compares the whole arrays. A mismatch throws before any
        // decryption.
        if (!MessageDigest.isEqual(actualTag, expectedTag2)) {
            throw new GeneralSecurityException("Tag mismatch");
        }
        // After this limit change the cipher reads only the data bytes. The caller's buffer ends
        // at ctLimit, with its position advanced to that limit once decryption consumes it.
        ciphertext.limit(ctLimit);
        ((Cipher) this.eventMillis).init(1, (SecretKeySpec) this.transportName, new IvParameterSpec(nonce));
        // Mode 1 is ENCRYPT_MODE. With CTR the operation XORs a keystream, so applying it to
        // ciphertext yields plaintext. plaintext must have room for dataSize bytes or doFinal
        // throws.
        Cipher cipher = (Cipher) this.eventMillis;
        cipher.doFinal(ciphertext, plaintext);
    }

    /**
     * Enqueues the payload, then delivers the oldest queued payload, one per call, so each call
     * may deliver a payload queued by another thread. Locks are taken listeners first, then queue;
     * enqueuing takes only the queue lock.
     */
    public void dispatchCallback(String type, String data) {
        EventPayload holder = new EventPayload();
        holder.name = type;
        holder.params = data;
        synchronized (((ArrayList) this.autoMetadata)) {
            ((ArrayList) this.autoMetadata).add(holder);
        }
        // Any session begin, end, finish or exit clears the crash counter that sendCommand raises
        // on each start. The write is skipped when the counter is already 0.
        if (("asr.begin".equals(type) || "asr.end".equals(type) || "asr.finish".equals(type) || "asr.exit".equals(type)) && ((Context) this.transportName).getSharedPreferences(PrefsStore.PREFS_NAME, 0).getInt("asr_ota_crash_detect", 0) != 0) {
            LogUtil.b("EventManagerAsr", "reset OTA_CRASH_COUNT, name: " + type);
            PrefsStore.saveInt((Context) this.transportName, "asr_ota_crash_detect", 0);
        }
        // Diagnostic check that warns on empty data, or on a JSON object lacking sn or snIndex. It
        // skips log and exit callbacks. Unparseable data is logged, but jsonObject stays null, so
        // the second warning is not raised.
        if (LogUtil.b <= 4 && !"asr.log".equals(type) && !"asr.exit".equals(type)) {
            boolean b = TextUtils.isEmpty(data);
            if (b) {
                LogUtil.d("b", "params is null, callback name: " + type);
            } else {
                JSONObject jsonObject = null;
                if (!TextUtils.isEmpty(data)) {
                    String paramTag = "b";
                    try {
                        JSONObject obj = new JSONObject(data);
                        jsonObject = obj;
                    } catch (Exception e_1) {
                        e_1.printStackTrace();
                        LogUtil.f(paramTag, e_1);
                    }
                }
                if (jsonObject != null && (!jsonObject.has("sn") || !jsonObject.has("snIndex"))) {
                    LogUtil.d("b", "params is error, callback name: " + type + ", params: " + data);
                }
            }
        }
        synchronized (((List) this.listeners)) {
            synchronized (((ArrayList) this.autoMetadata)) {
                // An empty queue, or a null head entry, means nothing is delivered on this call.
                if (((ArrayList) this.autoMetadata).size() > 0) {
                    EventPayload paramsHolder = (EventPayload) ((ArrayList) this.autoMetadata).remove(0);
                    if (paramsHolder != null) {
                        // The static hook runs once per payload, before any listener is posted.
                        handleCallback(paramsHolder);
                        Iterator<EventListener> it = ((List) this.listeners).iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            // Each listener receives a type-2 DispatchTask through the handler, so
                            // listener code runs on the handler's thread, not the caller's.
                            EventListener l = (EventListener) it.next();
                            ((Handler) this.handler).post(new DispatchTask(2, paramsHolder, l));
                            // These timing updates sit inside the listener loop, so they repeat
                            // once per listener and never run when there are no listeners. A
                            // result without result_type throws inside getString and is ignored.
                            if ("asr.partial".equals(paramsHolder.name)) {
                                try {
                                    if ("final_result".equals(new JSONObject(paramsHolder.params).getString("result_type"))) {
                                        ConsumeStats.finalResultTime = System.currentTimeMillis();
                                        LogUtil.e("EventManagerAsr", "Consuming final result callback: " + ConsumeStats.finalResultTime);
                                        LogUtil.e("EventManagerAsr", "ConsumingAllTime Final: " + 0 + ", " + 0 + ", " + 0 + ", " + 0);
                                    }
                                } catch (Exception ignored4) {
                                }
                            } else if ("asr.tts-result".equals(paramsHolder.name) && ConsumeStats.firstTtsTime <= 0) {
                                ConsumeStats.firstTtsTime = System.currentTimeMillis();
                                LogUtil.e("EventManagerAsr", "Consuming first tts callback: " + ConsumeStats.firstTtsTime);
                                LogUtil.e("EventManagerAsr", "ConsumingAllTime tts: " + 0 + ", " + 0 + ", " + 0 + ", " + 0);
                            }
                        }
                        // The analysis hook runs once per delivered payload, outside the
                        // per-listener loop.
                        if (SpeechUtils.enableStats) {
                            AnalysisInterceptor.getInstance().onEvent(paramsHolder.name, paramsHolder.params);
                        }
                    }
                }
            }
        }
    }
}
