/*
 * Builds one analytics record (asrWpItem) per recognition session from a stream of named events.
 * onStartEvent handles asr.start and asr.cancel, and onEvent handles the rest. Per-request timing
 * is kept in pendingRequests, keyed by sn: the record is created at asr.begin, stamped by
 * asr.partial and asr.end, then read and removed at asr.finish. Wake-word pairs from wp.data wait
 * in a queue until a finish takes one. At finish, if AsrManager is enabled, uploadTask goes to a
 * single-thread executor. flushWpItem writes the record through the native log and resets it,
 * locking the same monitor as the two synchronized event methods.
 */
package com.baidu.speech.utils.analysis;

import app.asr.AsrManager;
import app.asr.AsrTimeRecord;
import app.asr.AsrWpItem;
import app.asr.StringPair;
import app.audiodebug.BackgroundTask;
import app.enums.ArrayHelper;
import app.speechutil.ArrayUtil;
import app.speechutil.ErrorCodes;
import app.speechutil.SpeechUtils;
import app.util.CommonUtils;
import aec.AecInstance;
import solteto.SoltetoManager;

import android.content.Context;

import com.baidu.speech.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisInterceptor {
    /**
     * Created lazily by getInstance.
     */
    public static AnalysisInterceptor instance;

    /**
     * Submitted to the executor at each asr.finish while AsrManager is enabled.
     */
    public final BackgroundTask uploadTask;

    private native void setLogHead(int wpLogType);

    private native void initLocalAsrWpData(String path, int maxFileSize, boolean isNormalLog, boolean isOldLog,
            boolean addInfoCake, boolean fileSyncWrite, boolean writeLogToLocal, boolean enableLocalLog);

    private native void writeLocalFile(String data, int length, int wpLogType);

    public final AsrWpItem asrWpItem;
    /**
     * Keys are request sn strings and values are AsrTimeRecord objects; an entry is removed when
     * its finish arrives.
     */
    public final HashMap pendingRequests;
    /**
     * FIFO of StringPair entries holding wake_sn as the key and the wake word as the value.
     */
    public final ArrayDeque wakeWords;
    public boolean enabled;
    public final ExecutorService executor;
    public Context context;
    /**
     * Set after the native local-log setup has run. asr.ready clears it when AsrManager is
     * disabled, so initLocalData runs the setup again later.
     */
    public boolean localDataReady;
    /**
     * True until the first partial after asr.begin records its delay; asr.begin and asr.finish set
     * it back.
     */
    public boolean firstPartialPending;
    public boolean ttsTimingPending; // tts结果是否需要时间
    public long beginTime;
    private long ttsBeginTime;
    public long lastStartTime;
    public int wpSeq;
    public boolean cancelled;
    public boolean started;
    public int subError;
    public int decoderType;
    public String decoderUrl;
    public String decoderWsUrl;
    public String decoderLongWsUrl;
    public boolean multiSpeech;
    public String wakeSn;

    public AnalysisInterceptor()
    {
        wpSeq = 0;
        localDataReady = false;
        cancelled = false;
        started = false;
        ttsTimingPending = true;
        subError = 0;
        multiSpeech = false;
        pendingRequests = new HashMap();
        wakeWords = new ArrayDeque();
        firstPartialPending = true;
        decoderType = 0;
        wakeSn = "";
        enabled = false;
        beginTime = 0;
        // A single thread, so uploads run one at a time in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        uploadTask = new BackgroundTask(this, 1);
        asrWpItem = new AsrWpItem();
        asrWpItem.timestamp = -1;
        asrWpItem.timeInterval = -1;
        asrWpItem.startPartialTimeInterval = -1;
        asrWpItem.localTimeCost = -1;
        asrWpItem.netTimeCost = -1;
    }

    // Writes the current record to the local log file and resets it for the next session.
    public static void flushWpItem(AnalysisInterceptor interceptor) {
        // Same monitor as the synchronized onStartEvent and onEvent, so the record cannot change
        // while it is written.
        synchronized (interceptor) {
            int seq = interceptor.wpSeq;
            // The counter wraps: 65535 becomes 65536, and the next call turns 65536 into 0, so
            // indexes run from 1 to 65536 and then 0.
            if (seq > 65535) {
                interceptor.wpSeq = 0;
            } else {
                interceptor.wpSeq = seq + 1;
            }
            AsrWpItem item = interceptor.asrWpItem;
            item.index = interceptor.wpSeq;
            String data = item.toString();
            LogUtil.e("AnalysisInterceptor", "asrWpItem.toString()" + data);
            interceptor.setLogHead(1);
            try {
                // The native call gets the UTF-8 byte count, not the char count; two CJK
                // characters give 6.
                interceptor.writeLocalFile(data, data.getBytes("UTF-8").length, 1);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                LogUtil.f("AnalysisInterceptor", e);
            }
            AsrManager manager = AsrManager.getInstance();
            if (manager.enabled) {
                boolean verbose = manager.verbose;
            }
            // Cleared after writing so the next session starts from a fresh record.
            interceptor.asrWpItem.reset();
        }
    }

    /**
     * Class-level lock, so threads calling this for the first time at once still create one
     * instance.
     */
    public static synchronized AnalysisInterceptor getInstance() {
        if (instance == null)
            instance = new AnalysisInterceptor();
        return instance;
    }

    public final void initLocalData() {
        // Requires context to be set beforehand, since getCacheDir is called on it.
        if (enabled && AsrManager.getInstance().enabled) {
            if (!localDataReady) {
                initLocalAsrWpData(context.getCacheDir().getPath(), 30000, true, true, true, false, true, true);
                localDataReady = true;
            }
        }
    }

    /**
     * Handles the events that open or cancel a session. asr.start fills the request-level fields
     * of asrWpItem from the JSON parameters, and asr.cancel marks the session cancelled. Any
     * exception, including malformed JSON, is caught and logged.
     */
    public final synchronized void onStartEvent(String sourceName, String jsonParams) {
        try {
            // Every event here except asr.cancel is ignored until asr.exit clears started.
            if( started && !"asr.cancel".equals(sourceName) )
                return;

            if ("asr.start".equals(sourceName))
            {
                cancelled = false;
                started = true;

                asrWpItem.index = wpSeq;
                JSONObject json = new JSONObject(jsonParams);
                int triggerMode = json.optInt("trigger-mode", 0);
                // Trigger mode 2 keeps the wake-word data from the previous wake. Any other mode
                // clears wpSn, wpWords and the queue.
                if (triggerMode != 2) {
                    asrWpItem.wpSn = "";
                    asrWpItem.wpWords = "";
                    wakeWords.clear();
                }
                asrWpItem.startType = "" + triggerMode;

                // lastStartTime holds the previous start's clock time. If the previous start was
                // at 10000 and now is 13500, timeInterval becomes 3500; the first start records 0.
                if (lastStartTime == 0) {
                    asrWpItem.timeInterval = lastStartTime;
                }
                else {
                    lastStartTime = System.currentTimeMillis() - lastStartTime;
                    asrWpItem.timeInterval = lastStartTime;
                }
                asrWpItem.timestamp = System.currentTimeMillis();
                int asrPid = json.optInt("pid");
                asrWpItem.pid = asrPid;

                int enableMutiplySpeech = json.optInt("asr.enable-mutiply-speech");
                asrWpItem.mutiplySpeech = enableMutiplySpeech;

                asrWpItem.key = json.optString("key");
                String urlString = json.optString("url", "");

                // A non-empty "url" takes priority over "decoder-server.url".
                if ("".equals(urlString)) {
                    decoderUrl = json.optString("decoder-server.url", "");
                } else {
                    decoderUrl = urlString;
                }

                decoderWsUrl = json.optString("decoder-server.ws-url", "");
                decoderLongWsUrl = json.optString("decoder-server.long.ws-url", "");

                int endpointTimeout = json.optInt("vad.endpoint-timeout", 1000);
                // With the default timeout of 1000, this is true only when the multi-speech flag
                // is 1.
                multiSpeech = (endpointTimeout == 0 || json.optInt("asr.enable-mutiply-speech") == 1);

                int protocolVersion = json.optInt("dec-type", 0);
                // dec-type indexes a 5-element array. A value outside 0 to 4 throws, which is
                // caught at the end of the method, so the fields below keep their old values while
                // started stays true.
                asrWpItem.protocolType = CommonUtils.protocolName(ArrayHelper.getIntArray(5)[protocolVersion]);
                asrWpItem.longSpeech = multiSpeech;
                asrWpItem.appid = json.optString("appid", "");

                int decoder;
                decoder = json.optInt("decoder");
                decoderType = decoder;
                asrWpItem.asrMode = decoder;
                // Decoder 1 or 3 starts as offline. Partial and finish events may later change
                // realMode.
                if (decoder == 1 || decoder == 3) {
                    asrWpItem.realMode = "offline";
                } else {
                    asrWpItem.realMode = "online";
                }

                int currentNetworkType = ArrayUtil.getNetworkType(context);
                // Network codes map as 4 to WI-FI, 1 to 2G, 2 to 3G, 3 to 4G and 5 to 5G; any
                // other code gives "".
                asrWpItem.netType = currentNetworkType == 4 ? "WI-FI" : currentNetworkType == 1 ? "2G" : currentNetworkType == 2 ? "3G" : currentNetworkType == 3 ? "4G" : currentNetworkType == 5 ? "5G" : "";
                // Stored so the next asr.start can compute timeInterval.
                lastStartTime = System.currentTimeMillis();
            }
            else if ("asr.cancel".equals(sourceName))
            {
                cancelled = true;
                started = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.f("AnalysisInterceptor", e);
        }
    }

    /**
     * Handles all later session events. Each branch updates asrWpItem or the per-sn timing
     * records, and asr.finish completes the record and submits the upload. Exceptions are caught
     * and logged, so a bad event leaves the state as it was.
     */
    public final synchronized void onEvent(String sourceName, String jsonParams) {

        try {
            if( "asr.ready".equals(sourceName))
            {
                // Marks the local log for a fresh setup while AsrManager is disabled.
                if (!AsrManager.getInstance().enabled && localDataReady)
                    localDataReady = false;
                AsrManager manager = AsrManager.getInstance();
                if (manager.enabled && manager.verbose)
                    asrWpItem.ensureDebugInfo();
            }
            else if ( "asr.begin".equals(sourceName))
            {
                // beginTime times the first partial and is zeroed after use. ttsBeginTime times
                // the first tts result.
                beginTime = System.currentTimeMillis();
                ttsBeginTime = beginTime;
                JSONObject beginJson = new JSONObject(jsonParams);
                // The record's end time holds the asr.begin moment. The first partial for this sn
                // turns it into a delay.
                AsrTimeRecord record = new AsrTimeRecord();
                record.setEndTime(System.currentTimeMillis());
                pendingRequests.put(beginJson.optString("sn"), record);
                firstPartialPending = true;
            }
            else if ( "asr.partial".equals(sourceName))
            {
                if (firstPartialPending && beginTime > 0) {
                    long lastPartialTimeInterval = System.currentTimeMillis() - beginTime;
                    asrWpItem.startPartialTimeInterval = lastPartialTimeInterval;
                    beginTime = 0;
                    firstPartialPending = false;
                }
                JSONObject json = new JSONObject(jsonParams);
                if (json.has("origin_result")) {
                    JSONObject originResult = json.optJSONObject("origin_result");
                    if (originResult == null)
                        return;

                    // raw_text means the result came from the offline decoder. With decoderType
                    // above 1 this counts as a switch from online to offline.
                    if (originResult.has("raw_text")) {
                        if (decoderType > 1) {
                            asrWpItem.asrSwitch = "online2offline";
                        } else {
                            asrWpItem.asrSwitch = "offline";
                        }
                        asrWpItem.realMode = "offline";
                    } else {
                        asrWpItem.realMode = "online";
                    }
                    try {
                        String result_type = json.optString("result_type");
                        // firstTime was stamped at asr.end, so if asr.end came at 5000 and the
                        // final result at 5400, endFinalTimeInterval is 400. lastTime is kept for
                        // the finish timing.
                        if (result_type.equals("final_result")) {
                            String sn = originResult.optString("sn");
                            // This record is looked up by the sn inside origin_result. The one
                            // below uses the top-level sn.
                            AsrTimeRecord record = (AsrTimeRecord) pendingRequests.get(sn);
                            if (record == null)
                                return;
                            long startFinalTime = record.getFirstTime();

                            record.setLastTime(System.currentTimeMillis());

                            if (startFinalTime > 0) {
                                long localTime = System.currentTimeMillis() - startFinalTime;
                                asrWpItem.setEndFinalTimeInterval(localTime);
                            }

                            JSONObject origin_result = json.optJSONObject("origin_result");
                            int rtnaudio = origin_result.optInt("raf");
                            asrWpItem.setAudioFrame(rtnaudio);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.f("AnalysisInterceptor", e);
                    }

                    AsrTimeRecord record = (AsrTimeRecord) pendingRequests.get(json.optString("sn"));
                    if (record == null)
                        return;
                    // Runs only once per record. With asr.begin at 1000 and the first partial at
                    // 1250, the begin time stored is 250.
                    if (record.isEnabled()) {
                        record.setBeginTime(System.currentTimeMillis() - record.getEndTime());
                        record.disable();
                    }

                    // Sub-errors strictly between 10001 and 10013 mark the session offline.
                    if (originResult.has("sub_error") && originResult.optInt("sub_error") < 10013 && originResult.optInt("sub_error") > 10001) {
                        asrWpItem.realMode = "offline";
                    }
                }
            }
            else if ( "asr.end".equals(sourceName))
            {
                JSONObject obj = new JSONObject(jsonParams);
                AsrTimeRecord record = (AsrTimeRecord) pendingRequests.get(obj.optString("sn"));
                if (record == null)
                    return;
                // Stamps the asr.end moment, used by the final_result branch above.
                record.setFirstTime(System.currentTimeMillis());
                // The AEC energies are copied into JSON and kept on the record until finish moves
                // them to asrWpItem.
                float[] energies = AecInstance.instance.getEnergyInfo();
                if (energies != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (float f : energies) {
                        jsonArray.put(f);
                    }
                    record.setEvents(jsonArray);
                }
                AsrManager manager = AsrManager.getInstance();
                if (manager.enabled && manager.verbose) {
                    SoltetoManager.getInstance().refreshNetworkQualityStats();
                }
            }
            else if ( "wp.data".equals(sourceName))
            {
                JSONObject jsonObject = new JSONObject(jsonParams);
                // A pair is queued only when wake_sn differs from the last one seen, so repeated
                // data for one wake adds nothing.
                if ("".equals(wakeSn) || !wakeSn.equals(jsonObject.optString("wake_sn", ""))) {
                    StringPair wskPair = new StringPair();
                    wakeSn = jsonObject.optString("wake_sn", "");
                    wskPair.setKey(wakeSn);
                    wskPair.setValue(jsonObject.optString("word", ""));
                    wakeWords.add(wskPair);
                }
            }
            else if ( "asr.tts-result".equals(sourceName))
            {

                // Only the first tts result of a session is timed.
                if (ttsTimingPending) {
                    long startTtsTime = System.currentTimeMillis() - ttsBeginTime;
                    asrWpItem.setStartTtsPartialTimeInterval(startTtsTime);// record tts result interval
                }
                ttsTimingPending = false;

                JSONObject ttsObj = new JSONObject(jsonParams);
                asrWpItem.ttsErrorCode = ttsObj.optInt("err", 0);
                asrWpItem.setTtsErrorDes(ttsObj.optString("err_msg", ""));
            }
            else if ( "asr.finish".equals(sourceName))
            {
                JSONObject json = new JSONObject(jsonParams);
                int snIndex = json.optInt("snIndex", 1);
                String sn = json.optString("sn");

                // An sn containing "_" does not take a wake word from the queue.
                if (!wakeWords.isEmpty() && !sn.contains("_")) {
                    StringPair pair = (StringPair) wakeWords.poll();
                    asrWpItem.setWpSn(pair.getKey());
                    asrWpItem.setWpWords(pair.getValue());
                }

                AsrTimeRecord finalRecord = (AsrTimeRecord) pendingRequests.get(sn);
                if (finalRecord != null) {
                    // lastTime is the final_result moment, so this measures the gap from the final
                    // result to finish.
                    long finishTimeInterval = finalRecord.getLastTime();
                    if (finishTimeInterval > 0) {
                        long finalTime = System.currentTimeMillis() - finishTimeInterval;
                        asrWpItem.setFinalFinishTimeInterval(finalTime);
                    }
                    asrWpItem.setSnIndex(snIndex);
                    // Replaces the first-partial interval with this sn's stored begin-to-partial
                    // delay.
                    asrWpItem.startPartialTimeInterval = finalRecord.getBeginTime();
                    JSONArray aecEnergy = finalRecord.getEvents();
                    if (aecEnergy != null) {
                        asrWpItem.setAecEnergy(aecEnergy);
                    }
                    // Removed so that finished requests do not build up in the map.
                    pendingRequests.remove(sn);
                }
                asrWpItem.setSelectedMicInfo(AecInstance.instance.getSelectedMicInfo());
                asrWpItem.setSn(sn);
                asrWpItem.setIndex(wpSeq);
                // Re-arms first-partial and tts timing for the next session.
                firstPartialPending = true;
                ttsTimingPending = true;
                if (json.has("error")) {
                    int asrError = json.optInt("error", 0);
                    asrWpItem.errorCode = asrError;

                    int subError = json.optInt("sub_error", 0);
                    this.subError = subError;
                    // An inclusive range here, unlike the partial branch.
                    if (subError <= 10013 && subError >= 10001) {
                        asrWpItem.realMode = "offline";
                    }
                    asrWpItem.subErrorCode = subError;
                    json.optBoolean("reconnect", false);

                    asrWpItem.errorDes = json.optString("desc", "");
                    asrWpItem.ttsErrorCode = json.optInt("tts_error_code", 0);
                    asrWpItem.ttsErrorDes = json.optString("tts_error_des", "");
                    String protocolLinkSwitchType = json.optString("net_type_ctrl");
                    asrWpItem.setProtocolLinkSwitchType(protocolLinkSwitchType);

                }
                if (AsrManager.getInstance().enabled) {
                    try {

                        int channelCount = SpeechUtils.getChannelCount();
                        // The channel count indexes CommonUtils.values(). An index out of range
                        // throws, is caught, and leaves asrWpItem.url as it was.
                        asrWpItem.setProtocolType(CommonUtils.protocolName(CommonUtils.values()[channelCount]));
                        // One channel uses the plain decoder URL. Two channels use the long or
                        // short WebSocket URL, chosen by multiSpeech. Any other count leaves url
                        // unchanged.
                        if (channelCount == 1) {
                            asrWpItem.url = decoderUrl;
                        } else if (channelCount == 2) {
                            if (multiSpeech) {
                                asrWpItem.url = decoderLongWsUrl;
                            } else {
                                asrWpItem.url = decoderWsUrl;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.f("AnalysisInterceptor", e);
                    }
                    // A cancel with no sub_error is reported as 100013.
                    if (cancelled && subError == 0) {
                        asrWpItem.subErrorCode = 100013;
                        asrWpItem.errorDes = ErrorCodes.getErrorMessage(100013);
                    }
                    executor.execute(uploadTask);
                }
            }
            else if ( "asr.exit".equals(sourceName))
            {
                // Lets the next asr.start through the started guard in onStartEvent.
                started = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.f("AnalysisInterceptor", e);
        }
    }

}
