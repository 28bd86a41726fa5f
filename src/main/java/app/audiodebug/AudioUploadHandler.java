package app.audiodebug;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.core.ConfigChange;
import app.core.ConfigHolder;
import app.speechutil.EnergyFormatter;
import app.speechutil.SpeechUtils;

import com.baidu.speech.utils.LogUtil;

import dump.AutoRequest;
import dump.DumpWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import speech.upload.UploadTask;

/**
 * A Handler whose kind picks the owner it works for: 0 the debug capture's uploader (message
 * 10001, one UploadSlot), 1 the log collector (583), 2 the auto request (100), 3 the audio-upload
 * switch (30001), 4 the OTA client's request timer (message 100001).
 */
public final class AudioUploadHandler extends Handler {
    public final Object owner;
    public final int kind;
    /** Kind 1: log lines from this time on (ms since the epoch) are still to be collected. */
    private long logSince = System.currentTimeMillis();
    /** Kind 3: the folder this switch made the AEC dump folder, or null. */
    private String dumpDir;

    public AudioUploadHandler(Object owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (kind) {
            case 0:
                if (msg.what == 10001) {
                    ((DefaultLogHttp) owner).upload((UploadSlot) msg.obj);
                }
                break;
            case 1:
                // This process's log lines since the last round go into the cache files, once a
                // second; without a logcat the collection ends.
                if (msg.what == 583) {
                    long now = System.currentTimeMillis();
                    String since = String.format(Locale.ROOT, "%d.%03d", logSince / 1000, logSince % 1000);
                    try {
                        java.lang.Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time",
                                "--pid=" + Process.myPid(), "-T", since).redirectErrorStream(true).start();
                        byte[] buffer = new byte[8192];
                        try (InputStream in = logcat.getInputStream()) {
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                byte[] chunk = new byte[n];
                                System.arraycopy(buffer, 0, chunk, 0, n);
                                ((LogCacheManager) owner).writeBuffer(chunk);
                            }
                        }
                        logSince = now;
                        sendEmptyMessageDelayed(583, 1000);
                    } catch (IOException e) {
                        LogUtil.c("LogCacheManagerCacheTag", "no log to collect: " + e.getMessage());
                    }
                }
                break;
            case 2:
                if (msg.what == 100) {
                    AutoRequest request = (AutoRequest) owner;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("pid", String.valueOf(request.pid));
                    HashMap<String, String> deviceParams = new HashMap<>();
                    deviceParams.put("device_id", request.cuid);
                    request.client.executor.execute(new UploadTask(request.client, params, deviceParams));
                    sendEmptyMessageDelayed(100, AutoRequest.intervalMs);
                }
                break;
            case 3:
                // While the server's sw_sdk_upload_audio switch is on, the AEC dumps its audio into
                // a folder of this device; the switch is read again each interval.
                if (msg.what == 30001) {
                    DumpWriter writer = (DumpWriter) owner;
                    ConfigChange change = ConfigHolder.manager.configs.get("sw_sdk_upload_audio");
                    if (change != null && change.state == 1 && dumpDir == null) {
                        dumpDir = EnergyFormatter.getContext().getFilesDir().getPath() + change.subDir
                                + File.separator + writer.pid + "_" + writer.cuid;
                        SpeechUtils.genDebugDir(dumpDir);
                    } else if ((change == null || change.state != 1) && dumpDir != null) {
                        if (SpeechUtils.debugDir.startsWith(dumpDir)) {
                            SpeechUtils.genDebugDir("");
                        }
                        dumpDir = null;
                    }
                    sendEmptyMessageDelayed(30001, change != null && change.interval > 0 ? change.interval * 1000L : 60000L);
                }
                break;
            case 4:
                // the next update request, then the one after the interval
                if (msg.what == 100001) {
                    app.ota2.OtaManager client = (app.ota2.OtaManager) owner;
                    client.executor.execute(client.workQueue);
                    sendEmptyMessageDelayed(100001, app.ota2.OtaManager.timeoutMs);
                }
                break;
            default:
                break;
        }
    }
}
