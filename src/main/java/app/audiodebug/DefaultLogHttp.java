package app.audiodebug;

import android.os.Handler;

import app.core.ConfigChange;
import app.core.ConfigHolder;

import com.baidu.speech.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * The debug capture's uploader. On its "BosUploader" thread (AudioUploadHandler kind 0) each slot's
 * file is PUT to the sw_sdk_debug_raw switch's url followed by the slot's remote path.
 */
public final class DefaultLogHttp {
    public DebugController2 controller;
    public volatile boolean running;
    public Thread thread;
    public Handler handler;

    /** Returns the HTTP status, also kept in the slot, or -1 when the file could not be sent. */
    public int upload(UploadSlot slot) {
        ConfigChange change = ConfigHolder.manager.configs.get("sw_sdk_debug_raw");
        if (change == null || change.url.isEmpty()) {
            return -1;
        }
        String path = slot.remotePath.startsWith("/") ? slot.remotePath : "/" + slot.remotePath;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(change.url + path).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(9000);
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(new File(slot.filePath).toPath(), out);
            }
            slot.status = connection.getResponseCode();
            LogUtil.b("DebugController", "upload " + slot + " -> " + slot.status);
            return slot.status;
        } catch (IOException e) {
            LogUtil.c("DebugController", "upload " + slot.filePath + " failed: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
