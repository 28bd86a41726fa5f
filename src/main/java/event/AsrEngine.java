package event;

import android.content.Context;

import app.audio.MultiSourceInputStream;
import app.speech.event.StreamingEventChannel;
import app.speechutil.ErrorCodes;
import app.support.FallbackHelper;
import app.util2.SpeechUtils;

import com.baidu.speech.core.BDSCoreJniInterface;
import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.ResampleManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ASR engine behind StreamingEventChannel: keeps the options of a session and of loaded configs, and hands
 * commands to the native core, whose events go back to the owning channel.
 */
public final class AsrEngine {
    /** An accepted asr.start whose session has not exited; another start is refused (8001) meanwhile. */
    public static volatile boolean pending;
    /** 16 kHz to 24 kHz, made anew at each asr.start outside multi-speech. */
    public static ResampleManager resampler;

    public StreamingEventChannel owner;
    public final Context context;
    public int decoder;
    public String realtimeData;
    public boolean multiSpeech;
    public String outFile;
    public final String platform = "Android";
    public final String sdkVersion = "4.8.3.300";
    public final String app;
    private final BDSCoreJniInterface core;
    /** Params of the coming start (initConfig) and of the loaded offline or keyword config (applyConfig). */
    private final BDSMessage startParams = new BDSMessage();
    private final BDSMessage loadedParams = new BDSMessage();

    public AsrEngine(Context context) {
        this.context = context;
        this.app = context.getPackageName();
        startParams.b = new HashMap<>();
        loadedParams.b = new HashMap<>();
        try {
            BDSSDKLoader.b();
        } catch (Exception e) {
            LogUtil.f("AsrEngine", e);
            throw new IllegalStateException("Can not load so library");
        }
        core = BDSSDKLoader.a(context, "asr");
        if (core == null || !core.b()) {
            throw new IllegalStateException("ASR core is not loaded");
        }
        core.setCallback((name, params) -> {
            if ("asr.exit".equals(name)) {
                pending = false;
            }
            owner.dispatchCallback(name, params);
        });
    }

    /** The params of a refused command: its code in error and sub_error, and its message. */
    public static String buildErrorCode(int code) {
        return MultiSourceInputStream.errorJson(code, code, ErrorCodes.getErrorMessage(code));
    }

    public static void putParam(BDSMessage msg, String key, Object value) {
        msg.b.put(key, value);
    }

    /** Puts json's key, as a string, under paramKey; nothing when json lacks it. */
    public static void putStringParam(JSONObject json, String key, BDSMessage msg, String paramKey) {
        if (json.has(key)) {
            putParam(msg, paramKey, SpeechUtils.wrapObject(json.optString(key), "java.lang.String"));
        }
    }

    /** Puts json's key as the value it has (number, text, object); nothing when json lacks it. */
    public static void putRawParam(JSONObject json, String key, BDSMessage msg, String paramKey) {
        if (json.has(key)) {
            putParam(msg, paramKey, SpeechUtils.wrapObject(json.opt(key), "java.lang.Object"));
        }
    }

    /** Puts json's key as a boolean, defaultValue when json lacks it. */
    public static void putBoolParam(JSONObject json, String key, boolean defaultValue, BDSMessage msg, String paramKey) {
        putParam(msg, paramKey, SpeechUtils.wrapBoolean(json.optBoolean(key, defaultValue)));
    }

    /** Keeps the offline decoder's or keyword model's settings for the next asr.start and asr.kws.load. */
    public void applyConfig(JSONObject json) {
        putParam(loadedParams, "asr_param_key_config.string", SpeechUtils.wrapObject(json.toString(), "java.lang.String"));
    }

    /** Reads the options of the coming start: audio source, end-point timeout, multi-speech, output file. */
    public FallbackHelper initConfig(FallbackHelper error, JSONObject json) {
        startParams.b.clear();
        putStringParam(json, "audio.socketaddress", startParams, BDSCoreJniInterface.KEY_SOCKET);
        putStringParam(json, "infile", startParams, BDSCoreJniInterface.KEY_INFILE);
        putParam(startParams, BDSCoreJniInterface.KEY_ENDPOINT, SpeechUtils.wrapInt(json.optInt("vad.endpoint-timeout", 800)));
        putParam(startParams, BDSCoreJniInterface.KEY_MULTI, SpeechUtils.wrapBoolean(multiSpeech));
        outFile = json.optString("outfile");
        return error;
    }

    /** Hands msg to the core (asr.start and asr.kws.load with the kept options); non-zero when it refuses. */
    public int sendMessage(BDSMessage msg) {
        if ("asr.start".equals(msg.a) || "asr.kws.load".equals(msg.a)) {
            for (Map.Entry<String, Object> e : loadedParams.b.entrySet()) {
                msg.b.putIfAbsent(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, Object> e : startParams.b.entrySet()) {
                msg.b.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return core.c(msg);
    }
}
