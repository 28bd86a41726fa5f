/*
 * Runs one of three background jobs picked by kind. Kind 0 sends the debug capture's cached log
 * files, then moves its audio capture to a fresh numbered folder and sends the old one. Kind 1
 * appends a finished session's analytics record to the shared uploader's payload and queues the
 * upload. The default kind POSTs that payload. Kind 1 and the default both touch
 * AsrManager.payload only while holding the uploader's monitor, so a record added during a POST is
 * kept.
 */
package app.audiodebug;

import app.asr.AsrManager;
import app.core.ConfigChange;
import app.core.ConfigHolder;
import app.speechutil.SpeechUtils;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A background job; the kind picks its owner: 0 the debug capture's periodic upload
 * (DebugController2), 1 a finished session's analytics record (AnalysisInterceptor), 2 the
 * analytics upload (app.asr.AsrManager).
 */
public final class BackgroundTask implements Runnable {
    public final Object owner;
    public final int kind;

    public BackgroundTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DebugController2 controller = (DebugController2) owner;
                // A null debug folder becomes "", so every remote path then starts with the
                // separator.
                String remote = controller.sdkDebugDir == null ? "" : controller.sdkDebugDir;
                // The log file being written is handed over at its next write; those handed over
                // before are sent now.
                LogCacheHolder.logCacheManager.rotatePending = true;
                // Each drained slot's file goes to the logs folder under the remote path.
                for (LogSlot slot : controller.drainCachedSlots()) {
                    controller.uploadFileInternal(new File(slot.m_FileName), remote + File.separator + "logs");
                }
                // The audio of the last interval is sent; from now on it goes to the next folder.
                String done = controller.audioPath + "upload" + controller.m_UploadIndex;
                // Example: with m_UploadIndex 3, folder upload3 is sent as remote/upload3, while
                // upload4/ is created and made the debug folder. The switch comes before the
                // upload, so the folder being sent is no longer the debug folder.
                controller.m_UploadIndex++;
                String next = controller.audioPath + "upload" + controller.m_UploadIndex + File.separator;
                new File(next).mkdirs();
                SpeechUtils.genDebugDir(next);
                controller.uploadAudioDir(done, remote + File.separator + "upload" + (controller.m_UploadIndex - 1));
                break;
            }
            case 1: {
                AnalysisInterceptor interceptor = (AnalysisInterceptor) owner;
                String record;
                // The record is read and the item flushed under one lock on the interceptor.
                synchronized (interceptor) {
                    record = interceptor.asrWpItem.toString();
                    AnalysisInterceptor.flushWpItem(interceptor);
                }
                AsrManager uploader = AsrManager.getInstance();
                synchronized (uploader) {
                    // Records are separated by newlines and only appended here; only the upload
                    // trims them.
                    uploader.payload = uploader.payload + record + "\n";
                }
                // The upload itself runs later, on the uploader's executor.
                uploader.executor.execute(uploader.handler);
                break;
            }
            default: {
                // The records gathered so far are POSTed to the sw_sdk_statistic switch's url; they
                // are kept for the next run unless the server answers 200.
                AsrManager uploader = (AsrManager) owner;
                ConfigChange change = ConfigHolder.manager.configs.get("sw_sdk_statistic");
                String body;
                synchronized (uploader) {
                    // Nothing is sent while another upload runs, while uploads are off, when the
                    // payload is empty or when the switch has no url. Setting running under the
                    // same lock keeps two tasks from both posting.
                    if (uploader.running || !uploader.enabled || uploader.payload.isEmpty() || change == null || change.url.isEmpty()) {
                        return;
                    }
                    uploader.running = true;
                    // A snapshot: records appended after this point stay in payload for the next
                    // run.
                    body = uploader.payload;
                }
                try {
                    uploader.connection = (HttpURLConnection) new URL(change.url).openConnection();
                    uploader.connection.setRequestMethod("POST");
                    uploader.connection.setDoOutput(true);
                    uploader.connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    uploader.connection.setRequestProperty("version", uploader.uploadVersion);
                    uploader.connection.setConnectTimeout(5000);
                    uploader.connection.setReadTimeout(9000);
                    try (OutputStream out = uploader.connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int code = uploader.connection.getResponseCode();
                    LogUtil.e("AnalysisUpload", "upload responseCode = " + code);
                    if (code == 200) {
                        synchronized (uploader) {
                            // Only the sent prefix is cut. For example, a 40-char body and a
                            // payload grown to 55 chars leave the last 15 chars.
                            uploader.payload = uploader.payload.substring(body.length());
                        }
                    }
                } catch (IOException e) {
                    LogUtil.c("AnalysisUpload", "upload failed: " + e);
                } finally {
                    if (uploader.connection != null) {
                        uploader.connection.disconnect();
                    }
                    uploader.connection = null;
                    uploader.running = false;
                }
            }
        }
    }
}
