/*
 * Per-room helper that holds a room's flags and signalling URL and supplies the device, media and
 * login logic built around them. It finds the device's vendor OS once and keeps it in static
 * fields, then uses it to choose an audio device mode and compatibility flags. It parses the
 * remote media string into the shared RtcParameterSettings. It turns publish results into state
 * callbacks, with a delayed error posted on the main looper. It gates permissions, reconnects and
 * role switches, and runs the rotating log sink and its upload. Publish, permission and
 * role-switch calls use eventHandler without a null check, so it must be set first.
 */
package com.baidu.rtc.model.data;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.audio.AudioConfig;
import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.base.util.ContextHolder;
import com.baidu.rtc.base.util.PermissionUtil;
import com.baidu.rtc.downloader.CpuArchHelper;
import com.baidu.rtc.downloader.RTCLoadManager;
import com.baidu.rtc.logreport.LogEvent;
import com.baidu.rtc.logreport.LogReporter;
import com.baidu.rtc.model.Constants;
import com.baidu.rtc.ndk.NdkLoader;
import com.baidu.rtc.ndk.NdkPhoenix;
import com.quavito.CallSessionFileRotatingLogSink;
import com.quavito.Loggable;
import com.quavito.Logging;

import java.io.File;
import java.math.BigInteger;

public class BaiduRtcRoomImp {

    /**
     * Signalling endpoints. Each goes through signalHost before it is stored, and updateSignalUrl
     * chooses the QUIC or UDP one by checking the scheme prefix of the current URL.
     */
    public static final String DEFAULT_JANUS_URL = "wss://rtc.exp.bcelive.com/janus";
    public static final String BACKUP_JANUS_URL = "wss://rtc2.exp.bcelive.com/janus";
    public static final String QUIC_SIGNAL_URL = "quic://rtc-ss-udp.exp.bcelive.com:8201";
    public static final String UDP_SIGNAL_URL = "udp://rtc-ss-udp.exp.bcelive.com:8202";

    /**
     * The rtc.signal.host setting (host:port) points every signalling URL at a server on this
     * machine, WebSocket without TLS; without it the URLs stay as they are. A room reads it
     * again when it takes its URL, so a setting made after this class loaded still counts.
     */
    private static String signalHost(String url) {
        String host = System.getProperty("rtc.signal.host");
        if (host == null || host.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^wss://", "ws://").replaceFirst("://[^/]+", "://" + host);
    }

    private static final String MAGIC_VERSION_KEY = "ro.build.version.magic"; // 荣耀Magic UI版本
    private static final String EMUI_VERSION_KEY = "ro.build.version.emui"; // 华为EMUI版本
    private static final String HARMONY_VERSION_KEY = "hw_sc.build.platform.version"; // 华为鸿蒙版本
    private static final String MIUI_VERSION_KEY = "ro.miui.ui.version.name"; // 小米MIUI版本
    private static final String VIVO_VERSION_KEY = "ro.vivo.os.version"; // vivo Funtouch版本
    private static final String OPPO_VERSION_KEY = "ro.build.version.opporom"; // oppo ColorOS版本
    private static final String ROM_VERSION_KEY = "ro.rom.version"; // 一加HydrogenOS版本
    private static final String DISPLAY_ID_KEY = "ro.build.display.id"; // 魅族flyme版本
    private static final String NUBIA_ROM_NAME_KEY = "ro.build.nubia.rom.name";
    private static final String NUBIA_ROM_CODE_KEY = "ro.build.nubia.rom.code";
    /**
     * Detection cache shared by every room in the process: getOsName fills both fields on its
     * first call and then only reads osName, so osVersion is valid only after getOsName has run.
     */
    private static String osName = "";
    private static String osVersion = "";

    /**
     * Static, so the directory chosen by the last initLogSink call in the process is the one
     * stopLogSink's upload thread reads.
     */
    private static String logDirectory;

    /**
     * Bound to the main looper in the constructor; the delayed failure runnables and
     * runOnMainThread both post to it.
     */
    public Handler mainHandler;
    public IRtcEventHandler eventHandler;
    public String remoteMediaInfo = "";

    /**
     * These three are set together, only by applyDeviceCompat, and only for devices whose branch
     * marks an exception.
     */
    public boolean deviceCompatMedia = false;
    public boolean deviceCompatPublish = false;
    public boolean deviceCompatFlag = false;

    public boolean forceSignalReset = false;

    public boolean endFlag = false;

    public boolean sumFlag = true;
    /**
     * Resolved through signalHost when the room is created, so the rtc.signal.host setting counts
     * from the start; updateSignalUrl may later swap it for the QUIC or UDP endpoint.
     */
    public String signalUrl = signalHost(BACKUP_JANUS_URL);

    public int retryCount;
    public boolean reportEnterStats = true;
    public boolean reportRoomEvent = false;
    public boolean reportFirstFrame = false;
    /** The environment the statistics reports name. */
    public String env = "online";

    public boolean innoFlag = true;
    public boolean isBceliveUrl = true;
    public boolean canUpdateUrl = true;
    public String lastStatus = "online";
    public String likeStatus = "online";
    public Constants.RoomMode roomMode = Constants.RoomMode.BDRTC_ROOM_NORMAL;

    public boolean externalVideoCapture = false;
    public boolean goneEnabled = false;
    public boolean isSubscriber;
    public boolean isSubscribing = false;
    public boolean fastFlag = false;

    public CallSessionFileRotatingLogSink logSink;
    public Logging.Severity logSeverity;

    public boolean hereFlag = false;
    public boolean andFlag;
    public boolean mergeFlag;
    public boolean hasFlag;

    public boolean comeFlag;

    public int sendLimit = 100;

    public Loggable loggable;

    /**
     * -1 means no video publish result has arrived yet, 1 the last one succeeded, 2 it failed; the
     * first result picks the delayed-error path in onVideoPublishState.
     */
    public int videoPublishState = -1;
    public boolean isAudioFlagged = false;
    public boolean externalAudioCapture = false;
    public boolean hasPublishedAudio = false;

    public boolean loginPending = false;
    /**
     * Same -1/1/2 states as for video: videoRetryState drives onVideoPublishState and
     * videoFailRunnable, audioRetryState drives onAudioPublishState and audioFailRunnable.
     */
    public int videoRetryState = -1;
    public int audioRetryState = -1;

    /**
     * Posted on the main looper; when it runs it acts only if a handler is set and videoRetryState
     * is still 2 (failed) at that moment.
     */
    private Runnable videoFailRunnable = new Runnable() {
        public void run() {
            if (BaiduRtcRoomImp.this.eventHandler != null && BaiduRtcRoomImp.this.videoRetryState == 2) {
                BaiduRtcRoomImp.this.eventHandler.onSendMediaState(1, 2);
                BaiduRtcRoomImp.this.eventHandler.onError(510, "ERR_PUBLISH_VIDEO_FAILED", new Bundle());
            }
        }
    };

    /**
     * Audio counterpart of videoFailRunnable: when it runs it reports send state (2, 2) and error
     * 511, but only while audioRetryState is still 2 and a handler is set.
     */
    private Runnable audioFailRunnable = new Runnable() {
        public void run() {
            if (BaiduRtcRoomImp.this.eventHandler != null && BaiduRtcRoomImp.this.audioRetryState == 2) {
                BaiduRtcRoomImp.this.eventHandler.onSendMediaState(2, 2);
                BaiduRtcRoomImp.this.eventHandler.onError(511, "ERR_PUBLISH_AUDIO_FAILED", new Bundle());
            }
        }
    };

    /**
     * The handler is always the main looper's, whatever thread builds the room, so every posted
     * runnable runs on the UI thread.
     */
    public BaiduRtcRoomImp() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Brand substrings are tested in a fixed order, so a brand matching an early check never
     * reaches a later one. Only the later checks also look at Build.MANUFACTURER. The version
     * comes from a vendor system property, or from Build.VERSION.RELEASE in the default case. On
     * one branch the name itself is read from a property. If that read gives null or empty, the
     * cache test fails and detection runs again on the next call.
     */
    public String getOsName() {
        if (!TextUtils.isEmpty(osName)) {
            return osName;
        }

        String brand = Build.BRAND;
        if (brand.toLowerCase().contains("huawei")) {
            if (isHarmonyOs()) {
                osName = "HarmonyOS";
                osVersion = getSystemProperty(HARMONY_VERSION_KEY);
            } else {
                osName = "EMUI";
                osVersion = getSystemProperty(EMUI_VERSION_KEY);
            }
        } else if (brand.toLowerCase().contains("honor")) {
            if (!TextUtils.isEmpty(getSystemProperty(MAGIC_VERSION_KEY))) {
                osName = "MagicUI";
                osVersion = getSystemProperty(MAGIC_VERSION_KEY);
            } else if (isHarmonyOs()) {
                osName = "HarmonyOS";
                osVersion = getSystemProperty(HARMONY_VERSION_KEY);
            } else {
                osName = "EMUI";
                osVersion = getSystemProperty(EMUI_VERSION_KEY);
            }
        } else if (brand.toLowerCase().contains("xiaomi") || brand.toLowerCase().contains("redmi")) {
            osName = "MIUI";
            osVersion = getSystemProperty(MIUI_VERSION_KEY);
        } else {
            String manufacturer = Build.MANUFACTURER;
            if (brand.toLowerCase().contains("meizu") || manufacturer.toLowerCase().contains("meizu")) {
                osName = "Flyme";
                osVersion = getSystemProperty(DISPLAY_ID_KEY);
                Log.d("brtc_Log", "Flyme v:" + osVersion);
            } else if (brand.toLowerCase().contains("vivo") || manufacturer.toLowerCase().contains("vivo")) {
                osName = "Funtouch";
                osVersion = getSystemProperty(VIVO_VERSION_KEY);
            } else if (brand.toLowerCase().contains("oppo") || manufacturer.toLowerCase().contains("oppo")
                    || brand.toLowerCase().contains("realme") || manufacturer.toLowerCase().contains("realme")) {
                osName = "ColorOS";
                osVersion = getSystemProperty(OPPO_VERSION_KEY);
            } else if (brand.toLowerCase().contains("oneplus") || manufacturer.toLowerCase().contains("oneplus")) {
                osName = "HydrogenOS";
                osVersion = getSystemProperty(ROM_VERSION_KEY);
            } else if (brand.toLowerCase().contains("nubia") || manufacturer.toLowerCase().contains("nubia")) {
                osName = getSystemProperty(NUBIA_ROM_NAME_KEY);
                osVersion = getSystemProperty(NUBIA_ROM_CODE_KEY);
            } else {
                osName = "Android";
                osVersion = Build.VERSION.RELEASE;
            }
        }

        return osName;
    }

    /**
     * Calls a static method by reflection, so the receiver passed to invoke is ignored. On devices
     * without the class the exception is printed and the result is false.
     */
    public static boolean isHarmonyOs() {
        try {
            final Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            final Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return !TextUtils.isEmpty((String) osBrand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the hidden android.os.SystemProperties.get by reflection; any failure is printed and
     * gives null, so callers must accept null as well as empty.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            return (String) systemPropertiesClass.getDeclaredMethod("get", String.class).invoke(
                    systemPropertiesClass,
                    key
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateSignalUrl(RtcParameterSettings cfg) {
        if (cfg.signalChannelMode == RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_QUIC) {
            if (!TextUtils.isEmpty(signalUrl) && !signalUrl.startsWith("quic://")) {
                signalUrl = signalHost(QUIC_SIGNAL_URL);
            }
        }

        if (cfg.signalChannelMode == RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_UDP &&
                !TextUtils.isEmpty(signalUrl) && !signalUrl.startsWith("udp://")) {
            signalUrl = signalHost(UDP_SIGNAL_URL);
        }
        if (canUpdateUrl) {
            isBceliveUrl = signalUrl.contains("bcelive.com");
        }
    }

    public boolean isBigRoom() {
        return roomMode == Constants.RoomMode.BDRTC_ROOM_BIG_ROOM;
    }

    /**
     * Logs the device identity, then picks one audio device mode per device from the brand, SDK
     * level and detected OS name. Mode 7 leaves cfg untouched. Any other mode is written to cfg.
     * Mode 1 also sets all three deviceCompat flags.
     */
    public void applyDeviceCompat(AudioConfig cfg) {
        String manufacturer = Build.MANUFACTURER;
        Log.d("brtc_Log", "device info: Build.MANUFACTURER:" + manufacturer);

        String model = Build.MODEL;
        Log.d("brtc_Log", "device info: Build.MODEL:" + model);

        String brand = Build.BRAND;
        Log.d("brtc_Log", "device info: Build.BRAND:" + brand);

        int currentVersion = android.os.Build.VERSION.SDK_INT;
        Log.d("brtc_Log", "device info: Build.VERSION:" + currentVersion);

        // String concatenation runs left to right, so getOsName() fills the cache before osVersion
        // is read on the same line.
        Log.d("brtc_Log", "device customOs:" + getOsName() + ", ver:" + osVersion);

        // 7 is the default device mode; other values are applied to the audio config
        int selectedAudioDevice;
        boolean hasExceptionInfo = false;

        if (manufacturer.trim().toLowerCase().contains("samsung") ||
               brand.toLowerCase().contains("samsung")) {
            selectedAudioDevice = 7;
        } else if (brand.toLowerCase().contains("vivo") || manufacturer.toLowerCase().contains("vivo")) {
            if (currentVersion > 30) {
                Log.d("brtc_Log", "device vivo api level > 30, [" + currentVersion + "]");
                selectedAudioDevice = 7;
            } else if (currentVersion >= 28) {
                selectedAudioDevice = 7;
            } else {
                hasExceptionInfo = true;
                selectedAudioDevice = 1;
            }
        } else if (brand.toLowerCase().contains("honor")) {
            if (getOsName().contains("MagicUI")) {
                hasExceptionInfo = true;
                selectedAudioDevice = 1;
            }else {
                if (getOsName().contains("HarmonyOS")) {
                    selectedAudioDevice = 6;
                } else {
                    selectedAudioDevice = 7;
                }
            }
        } else if (getOsName().contains("Flyme") || brand.toLowerCase().contains("allwinner")) {
            hasExceptionInfo = true;
            selectedAudioDevice = 1;
        } else {
            selectedAudioDevice = 7;
        }

        if (hasExceptionInfo) {
            deviceCompatFlag = true;
            deviceCompatPublish = true;
            deviceCompatMedia = true;
        }

        if (selectedAudioDevice != 7) {
            cfg.setAudioDeviceMode(selectedAudioDevice);
            Log.d("brtc_Log", "device change to :"+selectedAudioDevice);
        }
    }

    /**
     * Matches case-insensitively and returns the lower-case name, so "H264" gives "h264"; empty or
     * unknown names give "", which parseRemoteMediaInfo treats as no match.
     */
    public static String getSupportedVideoCodec(String codecName) {
        if(TextUtils.isEmpty(codecName)) {
            return "";
        }

        if(0 == codecName.compareToIgnoreCase("h264")) {
            return "h264";
        }else if(0 == codecName.compareToIgnoreCase("h263")) {
            return "h263";
        }
        else if(0 == codecName.compareToIgnoreCase("jpeg")) {
            return "jpeg";
        }
        else if(0 == codecName.compareToIgnoreCase("h265")) {
            return "h265";
        }else {
            return "";
        }
    }

    /**
     * Same scheme as the video lookup: "OPUS" gives "opus", and an unknown or empty name gives "".
     */
    public static String getSupportedAudioCodec(String codecName) {
        if(TextUtils.isEmpty(codecName)) {
            return "";
        }

        if(0 == codecName.compareToIgnoreCase("opus")) {
            return "opus";
        }else if(0 == codecName.compareToIgnoreCase("pcma")) {
            return "pcma";
        }else if(0 == codecName.compareToIgnoreCase("pcmu")) {
            return "pcmu";
        }else if(0 == codecName.compareToIgnoreCase("amr-wb")) {
            return "amr-wb";
        }else {
            return "";
        }
    }

    /**
     * Parses "key=value" pairs joined by "&", for example "vc=H264&ac=OPUS&vp=640x480". That
     * example sets VideoCodec "h264", AudioCodec "opus", 640x480, and both has flags true. The raw
     * string is stored before it is checked, even when empty.
     */
    public void parseRemoteMediaInfo(String mediaInfo, RtcParameterSettings cfg) {
        remoteMediaInfo = mediaInfo;

        if(TextUtils.isEmpty(mediaInfo)) {
            return ;
        }

        String [] splitLines =mediaInfo.split("&");
        // A single pair such as "vc=h264" splits into one element and is rejected here, so at
        // least two "&"-joined parts are needed before cfg is changed at all.
        if(splitLines.length <= 1) {
            Log.d("brtc_util", "onRemoteMediaInfo invalid:" + mediaInfo);
            return ;
        }

        boolean hasVideo = false;
        boolean hasAudio = false;

        for (String line : splitLines) {
            Log.d("brtc_util", "onRemoteMediaInfo line:" + line);

            if(TextUtils.isEmpty(line)) {
                continue;
            }

            // Only the first two "=" parts are used, so "vc=h264=x" still reads the codec as
            // "h264"; pairs without a value are skipped.
            String[] argsLine =line.split("=");
            if(argsLine.length <= 1) {
                continue;
            }

            String key =argsLine[0];
            String value =argsLine[1];

            if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }

            // A recognised codec overwrites the cfg value and marks the medium present. An unknown
            // one leaves the earlier cfg value in place but still ends with that has flag false.
            if(0 == key.compareToIgnoreCase("vc")) {
                String realCodec = getSupportedVideoCodec(value);
                if(!TextUtils.isEmpty(realCodec)) {
                    cfg.VideoCodec =realCodec;
                    hasVideo = true;
                }
            }else if(0 == key.compareToIgnoreCase("ac")) {
                String realCodec = getSupportedAudioCodec(value);
                if(!TextUtils.isEmpty(realCodec)) {
                    cfg.AudioCodec =realCodec;
                    hasAudio = true;
                }
            }else if(0 == key.compareToIgnoreCase("vp")) { //vp=640x480
                String[] whSplit =value.split("x");
                if(whSplit.length <= 1) {
                    continue;
                }else {
                    try {
                        // Width is assigned before height is parsed, so "640xabc" sets videoWidth
                        // to 640 and leaves videoHeight unchanged; the parse exception is only
                        // printed.
                        String width =whSplit[0];
                        String height =whSplit[1];
                        cfg.videoWidth = Integer.parseInt(width);
                        cfg.videoHeight = Integer.parseInt(height);
                    }catch (Exception ice) {
                        ice.printStackTrace();
                    }
                }
            }
        }

        // Written only when the loop ran, so the early returns keep the previous has flags;
        // otherwise a medium with no recognised codec is marked absent.
        cfg.hasVideo = hasVideo;
        cfg.hasAudio = hasAudio;

        Log.d("brtc_util", "watch videoCodec:" + cfg.VideoCodec + ",audioCodec:" + cfg.AudioCodec + ",width:" + cfg.videoWidth +
                "x" + cfg.videoHeight + ",hasVideo:" + cfg.hasVideo + ",hasAudio:" + cfg.hasAudio);
    }

    /**
     * The first result (state -1) takes the outer branch: a failure only warns and posts
     * videoFailRunnable for 5 s later. If a success arrives in that window the state becomes 1 and
     * the runnable does nothing. Later failures report send state (1, 3) and warn at once, with no
     * delayed error.
     */
    public void onVideoPublishState(boolean success) {
        if(videoRetryState < 0) {
            if(success) {
                eventHandler.onSendMediaState(1, 1);
            }else {
                // Removing before posting keeps at most one pending failure runnable, so repeated
                // first-branch failures restart the 5 s wait rather than stacking errors.
                mainHandler.removeCallbacks(videoFailRunnable);
                mainHandler.postDelayed(videoFailRunnable, 5 * 1000);

                eventHandler.onWarning(601, "WARNING_PUBLISH_VIDEO_FAILED", new Bundle());
            }
        }else {
            if(success) {
                eventHandler.onSendMediaState(1, 1);
            }else {
                eventHandler.onSendMediaState(1, 3);
                eventHandler.onWarning(601, "WARNING_PUBLISH_VIDEO_FAILED 2", new Bundle());
            }
        }

        // Set after the callbacks, so a runnable posted just above sees 2 unless a later success
        // overwrites it before the 5 s pass.
        videoRetryState = success ? 1 : 2;
    }

    /**
     * Does nothing unless debug logging is on and uploadSinkLog is set. It creates a "brtclog"
     * folder under the storage directory and points the sink there. The static logDirectory keeps
     * the parent directory, not the "brtclog" folder.
     */
    public void initLogSink(Context context, RtcParameterSettings cfg) {
        if(!Logger.isEnableDebugLog() || !cfg.uploadSinkLog)
            return;

        String dir = getStorageDirectory(context);
        String dirName = dir + "/brtclog";
        File cfgLogFile = new File(dir, "brtclog");
        if (!cfgLogFile.exists()) {
            cfgLogFile.mkdirs();
        }
        Logging.d("brtc_BaiduRtcRoomImp", "enable log:" + dirName);
        logDirectory = dir;
        logSink = new CallSessionFileRotatingLogSink(dirName,
                0x400000, Logging.Severity.LS_INFO);
    }

    /**
     * Audio mirror of onVideoPublishState: media type 2, warning 602, and the same 5 s delayed
     * error through audioFailRunnable on the first failure.
     */
    public void onAudioPublishState(boolean success) {
        if(audioRetryState < 0) {
            if(success) {
                eventHandler.onSendMediaState(2, 1);
            }else {
                mainHandler.removeCallbacks(audioFailRunnable);
                mainHandler.postDelayed(audioFailRunnable, 5*1000);

                eventHandler.onWarning(602, "WARNING_PUBLISH_AUDIO_FAILED", new Bundle());
            }
        }else {
            if(success) {
                eventHandler.onSendMediaState(2, 1);
            }else {
                eventHandler.onSendMediaState(2, 3);
                eventHandler.onWarning(602, "WARNING_PUBLISH_AUDIO_FAILED 2", new Bundle());
            }
        }
        audioRetryState = success ? 1 : 2;
    }

    /**
     * Video is checked before audio and the first missing permission returns at once, so at most
     * one of errors 512 or 513 is reported per call; media captured externally need no permission.
     */
    public boolean checkPermissions(RtcParameterSettings cfg) {
        // Make sure camera permission exists in case of video, unless captured externally
        if(!externalVideoCapture && cfg.hasVideo &&
                !PermissionUtil.checkCameraPermission(ContextHolder.getInstance().getContext())) {
            Logging.e("brtc_BaiduRtcRoomImp", "checkCameraPermission is false!");
            eventHandler.onError(512, "checkCameraPermission fail", new Bundle());
            return false;
        }else if(!externalAudioCapture && cfg.hasAudio && !PermissionUtil.checkAudioPermission(ContextHolder.getInstance().getContext())) {
            // Make sure audio permission exists in case of audio, unless captured externally
            Logging.e("brtc_BaiduRtcRoomImp", "checkAudioPermission is false!");
            eventHandler.onError(513, "checkAudioPermission fail", new Bundle());
            return false;
        }

        return true;
    }

    public static String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Disposing and clearing the sink makes a second call a no-op, and a room whose sink was never
     * created uploads nothing. The upload runs on a new thread so the caller does not wait on it.
     */
    public void stopLogSink(final SChannelData.ChannelConfig sChannelData, RtcParameterSettings cfg) {
        if(logSink != null) {
            logSink.dispose();
            logSink = null;

            if(cfg.uploadSinkLog) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NdkPhoenix.postNativeLogging(sChannelData.appId, sChannelData.roomName,
                                String.valueOf(sChannelData.roomId), getLogDirectory());
                    }
                }).start();
            }
        }
    }

    /**
     * System apps may always reconnect. Otherwise each medium present in cfg must be captured
     * externally: video captured internally returns false before audio is looked at.
     */
    public boolean canReconnect(Context context, RtcParameterSettings cfg) {
        // FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
        if((context.getApplicationInfo().flags & (0x00000080 | 0x00000001))!=0) {
            Logging.d("brtc_BaiduRtcRoomImp", "systemApp permission");
            return true;
        }

        boolean hasVideo = cfg.hasVideo;
        if(hasVideo && !externalVideoCapture) {
            Logging.d("brtc_BaiduRtcRoomImp", "hasVideo but not ExternalCapture");
            return false;
        }

        if(cfg.hasAudio && !externalAudioCapture) {
            Logging.d("brtc_BaiduRtcRoomImp", "hasAudio but not ExternalCapture");
            return false;
        }

        Logging.d("brtc_BaiduRtcRoomImp", "checkEnableReconnect, HasVideo:" + cfg.hasVideo + ", HasAudio:" + cfg.hasAudio);

        return true;
    }

    /**
     * The steps run in a fixed order. A pending role switch is ended and reported on the main
     * thread, with no stats. An anchor login (role 1) from a non-publisher is then ignored. Only
     * after both checks is loginPending cleared, the enter event reported, connection state 3
     * sent, and the login time stored.
     */
    public void onLoginSuccess(SChannelData.ChannelConfig sChannelData, SDKStatistics sdkStats, boolean isPublisher) {
        if(eventHandler == null) {
            Logging.w("brtc_BaiduRtcRoomImp", "checkIfLoginSuccess listener = null!");
            return;
        }

        if(sChannelData.switchingRole) {
            sChannelData.switchingRole = false;
            Logging.d("brtc_BaiduRtcRoomImp", "checkIfLoginSuccess switchRoleIng end!");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onSwitchRole(0, "");
                }
            });
            return;
        }

        if(sChannelData.role == 1 && !isPublisher) {
            Logging.d("brtc_BaiduRtcRoomImp", "checkIfLoginSuccess Anchor skip listener");
            return;
        }

        loginPending =false;
        if(reportEnterStats) {
            sdkStats.reportLoginEvent("ENTER_SUCCESS", sChannelData, this);
        }
        sdkStats.notifyLoginSuccess(sChannelData.roomId, sChannelData.userId, eventHandler);
        eventHandler.onConnectionStateChanged(3, 0);

        if(isPublisher) {
            LogReporter.report(LogEvent.RTC_CALLBACK_LOGIN_OK,
                    new Object[]{"onPublisherJoined", sChannelData.userId, sdkStats.publisherJoinInfo});
        } else {
            LogReporter.report(LogEvent.RTC_CALLBACK_LOGIN_OK,
                    new Object[]{"onSubscriberJoined", sChannelData.userId, sdkStats.subscriberJoinInfo});
        }

        sdkStats.loginSuccessMs = System.currentTimeMillis();
    }

    /**
     * Runs four checks in order and stops at the first failure, which is reported through
     * onSwitchRole with code 504. These are: same role, switch already running, pruned signalling
     * off, and UDP signalling. Only true lets the switch go ahead.
     */
    public boolean canSwitchRole(SChannelData.ChannelConfig sChannelData, int roleType) {
        if(sChannelData.role == roleType) {
            StringBuilder sb = new StringBuilder();
            sb.append("switchRole skip, currentType:");
            sb.append(sChannelData.role);
            Logging.w("brtc_BaiduRtcRoomImp", sb.toString());
            eventHandler.onSwitchRole(504, "current roleType equal input roleType");
            return false;
        }

        if(sChannelData.switchingRole) {
            StringBuilder sb = new StringBuilder();
            sb.append("switchRole skip, current is switch-ing:");
            sb.append(sChannelData.role);
            Logging.w("brtc_BaiduRtcRoomImp", sb.toString());
            eventHandler.onSwitchRole(504, "current is switch-ing: + " + sChannelData.role);
            return false;
        }

        if (!sChannelData.enablePruneSignal) {
            Logging.d("brtc_BaiduRtcRoomImp", "switchRole only support enablePruneSignal = true");
            eventHandler.onSwitchRole(504, "cfg.enablePruneSignal = false");
            return false;
        }

        if (sChannelData.signalChannelMode == RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_UDP) {
            Logging.d("brtc_BaiduRtcRoomImp", "switchRole only support cfg.signalChannelMode != RTC_SIGNAL_CHANNEL_MODE_UDP");
            eventHandler.onSwitchRole(504, "cfg.signalChannelMode = RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_UDP");
            return false;
        }

        return true;
    }

    /**
     * Uses the app's external files directory when external storage is mounted and that directory
     * is available; otherwise falls back to internal app storage, which exists for every app.
     */
    public static String getStorageDirectory(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File appCacheFileDir = context.getExternalFilesDir(null);
            if (appCacheFileDir != null) {
                return appCacheFileDir.getAbsolutePath();
            }
        }

        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns true only when a download has been started and listener will be told the outcome.
     * False means either late loading is off, or the libraries were already downloaded and have
     * just been loaded on this thread.
     */
    public boolean loadSoAsync(Constants.BaiduRtcRoomConfig config, RTCLoadManager.LoadListener listener) {
        if (!config.isEnableSoLaterLoad) {
            return false;
        }

        RTCLoadManager loadManager = RTCLoadManager.getInstance(config.context);
        if (loadManager.isLoadCompleted()) {
            NdkLoader.load(CpuArchHelper.getLibraryPath(config.context));
            Log.i("brtc_BaiduRtcRoomImp", "checkAsyncDownload, load complete state1:" + NdkLoader.isLoaded());
            return false;
        }

        CpuArchHelper.setCpuType(config.cpuType);
        CpuArchHelper.setLoadUrl(CpuArchHelper.getLoadUrl());
        String loadUrl = CpuArchHelper.getLoadUrl();
        Log.i("brtc_BaiduRtcRoomImp", "loadUrl:" + loadUrl);
        loadManager.loadLibraries(loadUrl, config.cpuType, listener);
        return true;
    }

    /**
     * Runs the task inline when already on the handler's looper, so callbacks keep their order on
     * the main thread; otherwise it posts. With no handler it also runs inline, on the calling
     * thread.
     */
    public void runOnMainThread(Runnable runnable) {
        if(mainHandler != null) {
            if(mainHandler.getLooper() == Looper.myLooper()) {
                runnable.run();
            }else {
                mainHandler.post(runnable);
            }
        }else {
            runnable.run();
        }
    }

    /**
     * Plain holder for one session record. status starts at -1 until someone sets it, and the
     * audio and video flags are boxed, so they may be null.
     */
    public static class SessionInfo {
        public BigInteger sessionId;
        public long timestampMs;
        public int status;
        public String description;
        public Boolean isAudio, isVideo;

        public SessionInfo(BigInteger sessionId, long timestampMs, Boolean isAudio, Boolean isVideo, String description) {
            this.status = -1;
            this.sessionId = sessionId;
            this.timestampMs = timestampMs;
            this.isVideo = isVideo;
            this.isAudio = isAudio;
            this.description = description;
        }
    }
}
