// Robolectric shadow standing in for the speech SDK's native OTA client (libBaiduSpeechAlgOTA behind
// com.baidu.algota.OtaServiceJNI): it keeps the client's settings and a model pool folder under the
// path it is given, and each start posts one update request (pid, module, cuid, platform, the
// algorithm versions, the extras and the last error code) as JSON to the url it was given. The answer
// ({"models":[{"name","version","url"}], "revert":true?}) is acted on: each named model of an algorithm
// of the request is downloaded into the pool (under its url's file name), then the event is reported
// where the Java side keeps it (default shared preferences: "ota.ready", or "ota.revert" when asked,
// with {"ota_file_path": pool}). An answer naming nothing, or a failed download, reports nothing.
package com.baidu.algota;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.baidu.algota.OtaServiceJNI")
public class ShadowOtaServiceJNI {
    public static String path;
    public static String url;
    public static String cuid;
    public static String plat;
    public static String module;
    public static String external;
    public static int pid;
    public static int errorCode;
    public static int logLevel;
    public static final Map<String, String> algorithms = new LinkedHashMap<>();
    private static volatile HttpURLConnection request;

    @Resetter
    public static void reset() {
        path = url = cuid = plat = module = external = null;
        pid = errorCode = logLevel = 0;
        algorithms.clear();
    }

    @Implementation
    protected static int nativeSetPath(String dir) {
        File pool = new File(dir, "model_pool");
        if (!pool.isDirectory() && !pool.mkdirs()) {
            return -1;
        }
        path = dir;
        return 0;
    }

    @Implementation
    protected static String nativeGetModelPoolPath() {
        return path == null ? "" : new File(path, "model_pool").getAbsolutePath();
    }

    @Implementation
    protected static void nativeInitNetwork() {
    }

    @Implementation
    protected static void nativeSetCuid(String value) {
        cuid = value;
    }

    @Implementation
    protected static void nativeSetErrorCode(int code) {
        errorCode = code;
    }

    @Implementation
    protected static void nativeSetModule(String value) {
        module = value;
    }

    @Implementation
    protected static void nativeSetPid(int value) {
        pid = value;
    }

    @Implementation
    protected static void nativeSetPlat(String value) {
        plat = value;
    }

    @Implementation
    protected static void nativeSetUrl(String value) {
        url = value;
    }

    @Implementation
    protected static int setAlgType(String name, String version) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        algorithms.put(name, version);
        return 0;
    }

    @Implementation
    protected static void setExternal(String json) {
        external = json;
    }

    @Implementation
    protected static void setLogLevel(int level) {
        logLevel = level;
    }

    /** 0 when the server took the request (2xx), -1 when it or a download was refused or failed, -2 before setup. */
    @Implementation
    protected static int nativeStart() {
        if (path == null || url == null) {
            return -2;
        }
        try {
            JSONArray algs = new JSONArray();
            for (Map.Entry<String, String> alg : algorithms.entrySet()) {
                algs.put(new JSONObject().put("name", alg.getKey()).put("version", alg.getValue()));
            }
            JSONObject body = new JSONObject().put("pid", pid).put("module", module).put("cuid", cuid)
                    .put("plat", plat).put("algorithms", algs).put("error_code", errorCode)
                    .put("external", external == null ? new JSONObject() : new JSONObject(external));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            request = connection;
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return -1;
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            connection.disconnect();
            String pool = nativeGetModelPoolPath();
            boolean revert = answer.optBoolean("revert");
            JSONArray models = answer.optJSONArray("models");
            int downloaded = 0;
            for (int i = 0; !revert && models != null && i < models.length(); i++) {
                JSONObject model = models.getJSONObject(i);
                if (!algorithms.containsKey(model.optString("name"))) {
                    continue;
                }
                String link = model.getString("url");
                HttpURLConnection download = (HttpURLConnection) new URL(link).openConnection();
                request = download;
                if (download.getResponseCode() != 200) {
                    download.disconnect();
                    return -1;
                }
                try (InputStream in = download.getInputStream()) {
                    Files.copy(in, new File(pool, link.substring(link.lastIndexOf('/') + 1)).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                download.disconnect();
                downloaded++;
            }
            String event = revert ? "ota.revert" : downloaded > 0 ? "ota.ready" : null;
            if (event != null) {
                PreferenceManager.getDefaultSharedPreferences(app.ota2.OtaManager.getInstance().context).edit()
                        .putString("ota_event_name", event)
                        .putString("ota_event_param", new JSONObject().put("ota_file_path", pool).toString()).apply();
            }
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            request = null;
        }
    }

    @Implementation
    protected static int nativeCancelDownloader() {
        HttpURLConnection connection = request;
        if (connection != null) {
            connection.disconnect();
        }
        return 0;
    }
}
