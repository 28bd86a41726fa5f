/*
 * Wraps native trace logging. handleParams parses JSON parameters, turns tracing on or off through
 * toggleTrace when "trace_path" is present, and passes "tts_status" to writeTtsRecord. maxFileSize
 * and intervalTime must be set before tracing is enabled, because initTrace receives them as they
 * stand.
 */
package com.baidu.speech.utils.analysis;

import speech.asr.AsrManager;

import app.util.CommonUtils;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceManager {

    /**
     * Read only when tracing is enabled; both are 0 if never assigned.
     */
    public int maxFileSize;
    public int intervalTime;

    private native int initTrace(String dir, int maxFileSize, int intervalTime, boolean isAppend, String bundleName);

    private native void uninitTrace();

    private native int writeTtsTraceRecord(String extraStatus);

    public final void toggleTrace(String tracePath, boolean enable) {
        if (enable) {
            // Needs AsrManager.appContext to be set, since its package name is passed to the
            // native init. Append mode is always true.
            String bundleName = AsrManager.appContext.getPackageName();
            int maxFileSize = this.maxFileSize;
            int intervalTime = this.intervalTime;
            int ret = initTrace(tracePath, maxFileSize, intervalTime, true, bundleName);
            Log.i("TraceManager", CommonUtils.concat("init dirPath:", tracePath, ", maxFileSize:")
                    .append(maxFileSize).append(", intervalTime:").append(intervalTime).append(", ret:").append(ret).toString());
        } else {
            uninitTrace();
        }
    }

    /**
     * Params sent over IPC: "trace_path" turns tracing on there ("trace_enable" false turns it
     * off), and "tts_status" is written as a tts status record.
     */
    public final void handleParams(String params) {
        try {
            JSONObject json = new JSONObject(params);
            if (json.has("trace_path")) {
                toggleTrace(json.getString("trace_path"), json.optBoolean("trace_enable", true));
            }
            // If "tts_status" is absent, optString gives "", and writeTtsRecord returns without
            // writing.
            writeTtsRecord(json.optString("tts_status"));
        } catch (JSONException e) {
            // Malformed params are only logged as a warning. Tracing is not toggled and no record
            // is written.
            Log.w("TraceManager", "handleParams: " + e.getMessage());
        }
    }

    public final void writeTtsRecord(String extraStatus) {
        // A null or empty status never reaches the native writer.
        if (TextUtils.isEmpty(extraStatus)) {
            return;
        }
        writeTtsTraceRecord(extraStatus);
    }
}
