/*
 * Serializable record of one recognition attempt: result words, error codes and texts, timings,
 * and context fields such as appid, key, url and network type. Setters and the two extension
 * helpers fill it, and reset clears the per-attempt fields between attempts. toString turns it
 * into a JSON string. It puts "" for null strings, a random UUID for an empty sn and -1 for
 * non-positive timings, writing those timings back to the fields. It also adds an OS version read
 * at call time.
 */
package app.asr;

import android.os.Build;
import android.text.TextUtils;

import com.baidu.speech.utils.LogUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public final class AsrWpItem implements Serializable {
    public int asrMode;
    public String ttsErrorDes;
    public String netType;
    public String appid;
    public String key;
    public String errorDes;
    public long timeInterval;
    public String wpSn;
    /**
     * This and the other three start, end and finish intervals use -1 for "not measured"; reset
     * sets that value and toString enforces it.
     */
    public long startTtsPartialTimeInterval;
    public long finalFinishTimeInterval;
    public long endFinalTimeInterval;
    public String asrSwitch;
    public String startType;
    public long timestamp;
    public String realMode;
    public long startPartialTimeInterval;
    public JSONObject debugInfo;
    public String wpWords;
    public int ttsSubErrorCode;
    public String protocolErrorDes;
    public long audioFrame;
    public String protocolLinkSwitchType;
    public String sn;
    public int errorCode;
    public int ttsErrorCode;
    public String protocolType;
    public int subErrorCode;
    public int pid;
    public int index;
    public boolean longSpeech;
    public int snIndex;
    public JSONObject extension;
    public String url;
    public int mutiplySpeech;
    public long localTimeCost;
    public long netTimeCost;

    /**
     * Creates extension if needed, so this works even before reset has run; a JSONException is
     * printed and otherwise ignored, leaving the field unchanged.
     */
    public void setAecEnergy(final JSONArray aecEnergy) {
        try {
            if (this.extension == null) {
                this.extension = new JSONObject();
            }
            this.extension.put("aec_energy", aecEnergy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lazy creation and error handling as setAecEnergy, under the key "selected_mic_info".
     */
    public void setSelectedMicInfo(final int selectedMicInfo) {
        try {
            if (this.extension == null) {
                this.extension = new JSONObject();
            }
            this.extension.put("selected_mic_info", selectedMicInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the per-attempt fields. Fields such as appid, key, url, pid, index, snIndex,
     * asrMode, startType, timestamp and debugInfo keep their values across attempts.
     */
    public void reset() {
        this.sn = "";
        this.errorCode = 0;
        this.subErrorCode = 0;
        this.errorDes = "";
        this.wpSn = "";
        this.wpWords = "";
        this.timeInterval = 0L;
        this.audioFrame = 0L;
        this.startPartialTimeInterval = -1L;
        this.startTtsPartialTimeInterval = -1L;
        this.endFinalTimeInterval = -1L;
        this.finalFinishTimeInterval = -1L;
        this.ttsErrorCode = 0;
        this.ttsErrorDes = "";
        this.ttsSubErrorCode = 0;
        this.asrSwitch = "";
        this.protocolLinkSwitchType = "";
        this.protocolErrorDes = "";
        // A fresh object drops any aec_energy or selected_mic_info set for the previous attempt.
        this.extension = new JSONObject();
    }

    /**
     * Not side-effect free: it rewrites three timing fields and removes a key from debugInfo, so
     * calling it changes this object.
     */
    @Override
    public String toString() {
        Map<String, Object> m = new HashMap<>();
        m.put("index", this.index);
        String sn = this.sn;
        if (sn == null) {
            sn = "";
        }
        // A null or empty sn becomes a new random UUID on every call, so two calls on the same
        // item give different sn values.
        if ("".equals(sn)) {
            m.put("sn", UUID.randomUUID().toString());
        } else {
            sn = this.sn;
            if (sn == null) {
                sn = "";
            }
            m.put("sn", sn);
        }
        m.put("error_code", this.errorCode);
        m.put("sub_error_code", this.subErrorCode);
        sn = this.errorDes;
        if (sn == null) {
            sn = "";
        }
        m.put("error_des", sn);
        sn = this.startType;
        if (sn == null) {
            sn = "";
        }
        m.put("start_type", sn);
        m.put("asr_mode", this.asrMode);
        sn = this.asrSwitch;
        if (sn == null) {
            sn = "";
        }
        m.put("asr_switch", sn);
        sn = this.realMode;
        if (sn == null) {
            sn = "";
        }
        m.put("real_mode", sn);
        sn = this.protocolLinkSwitchType;
        if (sn == null) {
            sn = "";
        }
        m.put("protocol_link_switch_type", sn);
        sn = this.protocolErrorDes;
        if (sn == null) {
            sn = "";
        }
        m.put("protocol_error_des", sn);
        sn = this.wpWords;
        if (sn == null) {
            sn = "";
        }
        m.put("wp_words", sn);
        sn = this.wpSn;
        if (sn == null) {
            sn = "";
        }
        m.put("wp_sn", sn);
        m.put("long_speech", this.longSpeech);
        m.put("timestamp", this.timestamp);
        m.put("time_interval", this.timeInterval);
        m.put("mutiply_speech", this.mutiplySpeech);
        m.put("final_finish_timeinterval", this.finalFinishTimeInterval);
        m.put("sn_index", this.snIndex);
        String str2 = "";
        // Reads the "hw_sc.build.platform.version" system property by reflection on
        // android.os.SystemProperties. Any failure, including the class or method not being
        // present, is caught and leaves str2 empty.
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            final Method get = systemProperties.getDeclaredMethod("get", String.class);
            str2 = (String) get.invoke(systemProperties, "hw_sc.build.platform.version");
            if (TextUtils.isEmpty(str2)) {
                str2 = "";
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // An empty property gives Build.VERSION.RELEASE. A non-empty one gives
        // CommonUtils.concatStrings with the "HarmonyVersion:" prefix and that value.
        final String prop = TextUtils.isEmpty(str2) ? Build.VERSION.RELEASE : CommonUtils.concatStrings("HarmonyVersion:", str2);
        m.put("os_version", prop);
        m.put("pid", this.pid);
        sn = this.key;
        if (sn == null) {
            sn = "";
        }
        m.put("key", sn);
        sn = this.appid;
        if (sn == null) {
            sn = "";
        }
        m.put("appid", sn);
        sn = this.url;
        if (sn == null) {
            sn = "";
        }
        m.put("url", sn);
        sn = this.protocolType;
        if (sn == null) {
            sn = "";
        }
        m.put("protocol_type", sn);
        sn = this.netType;
        if (sn == null) {
            sn = "";
        }
        m.put("net_type", sn);
        m.put("audio_frame", this.audioFrame);
        // Zero or negative becomes -1 in both the map and the field: startPartialTimeInterval 0 is
        // output and stored as -1, while 250 stays 250.
        long value = this.startPartialTimeInterval;
        if (value <= 0L) {
            value = -1L;
        }
        this.startPartialTimeInterval = value;
        m.put("start_parital_timeinterval", value);
        value = this.startTtsPartialTimeInterval;
        if (value <= 0L) {
            value = -1L;
        }
        this.startTtsPartialTimeInterval = value;
        m.put("start_ttspartial_timeinterval", value);
        value = this.endFinalTimeInterval;
        if (value <= 0L) {
            value = -1L;
        }
        this.endFinalTimeInterval = value;
        m.put("end_final_timeinterval", value);
        m.put("tts_error_code", this.ttsErrorCode);
        sn = this.ttsErrorDes;
        if (sn == null) {
            sn = "";
        }
        m.put("tts_error_des", sn);
        m.put("tts_sub_error_code", this.ttsSubErrorCode);
        if (this.extension == null) {
            this.extension = new JSONObject();
        }
        m.put("extension", this.extension);
        try {
            // With org.json, putting null removes the key, so keepalive_timeinterval is deleted
            // from the live debugInfo object, not only from the output.
            if (this.debugInfo != null) {
                this.debugInfo.put("keepalive_timeinterval", (Object) null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Object debugInfo;
        if (this.debugInfo == null) {
            // With no debugInfo, the map holds the String "{}", which JSONObject keeps as a string
            // value, so debug_info is written as "{}" in quotes rather than as a nested object.
            debugInfo = "{}";
        } else {
            try {
                if (this.debugInfo != null) {
                    this.debugInfo.put("keepalive_timeinterval", (Object) null);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            debugInfo = this.debugInfo;
        }
        m.put("debug_info", debugInfo);
        // The source is a HashMap, so the key order in the output string is not fixed.
        final JSONObject jsonObject = new JSONObject(m);
        String str3;
        try {
            str3 = jsonObject.toString();
        } catch (Throwable t2) {
            // On failure the caller gets this message text instead of JSON, and the same text is
            // passed to LogUtil.c.
            str3 = "can not init string cause :" + t2;
            LogUtil.c("AsrWpItem", new String[]{"can not init string cause :" + t2});
        }
        return str3;
    }

    public void setProtocolLinkSwitchType(final String protocolLinkSwitchType) {
        this.protocolLinkSwitchType = protocolLinkSwitchType;
    }

    public void setStartTtsPartialTimeInterval(final long startTtsPartialTimeInterval) {
        this.startTtsPartialTimeInterval = startTtsPartialTimeInterval;
    }

    public void setTtsErrorDes(final String ttsErrorDes) {
        this.ttsErrorDes = ttsErrorDes;
    }

    public void setWpSn(final String wpSn) {
        this.wpSn = wpSn;
    }

    public void setFinalFinishTimeInterval(final long finalFinishTimeInterval) {
        this.finalFinishTimeInterval = finalFinishTimeInterval;
    }

    public void setSubErrorCode(final int subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public void setWpWords(final String wpWords) {
        this.wpWords = wpWords;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void setSnIndex(final int snIndex) {
        this.snIndex = snIndex;
    }

    public void setEndFinalTimeInterval(final long endFinalTimeInterval) {
        this.endFinalTimeInterval = endFinalTimeInterval;
    }

    public void setAudioFrame(final long audioFrame) {
        this.audioFrame = audioFrame;
    }

    public void setProtocolType(final String protocolType) {
        this.protocolType = protocolType;
    }

    public void setSn(final String sn) {
        this.sn = sn;
    }

    /**
     * Creates an empty debugInfo only when none exists, so callers can add keys safely. Once it is
     * set, toString writes the object instead of the "{}" string.
     */
    public void ensureDebugInfo() {
        if (this.debugInfo == null) {
            this.debugInfo = new JSONObject();
        }
    }
}
