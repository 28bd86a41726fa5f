package speech.upload;

import android.content.Context;
import android.text.TextUtils;

import app.asr.AsrManager;
import app.core.ConfigChange;
import app.core.ConfigHolder;
import app.core.ConfigManager;

import com.baidu.speech.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's server config. AsrManager.init applies the saved copy (or the built-in asset
 * asr_config.json) and sends a config upload (UploadTask opcode 0), whose 200 answer comes to
 * handleResponse. A config is JSON: "version", "config_table_id", "params" (start parameters by pid,
 * merged into startAsr's) and "switches" (name to {state, dir, sub_dir, interval, duration, url},
 * passed on to ConfigHolder.manager).
 */
public final class ConfigUploader {
    public Context context;
    public ParamsBean paramsBean;
    public String configPresetVersion = "";
    public String hostIp;
    public HttpURLConnection httpConnection;
    public final HostnameVerifier hostnameVerifier = new SslHostnameVerifier(this);
    /** One thread, so uploads run one at a time in the order they were queued. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public String configVersion = "";
    private JSONObject lastResult = new JSONObject();
    private JSONObject params = new JSONObject();

    /** The error_code and error_msg of the last answer; empty before the first. */
    public synchronized JSONObject getLastResult() {
        return lastResult;
    }

    /** A server answer. When it holds a config (error_code 0 and a version) that config is applied and saved. */
    public void handleResponse(String body) {
        JSONObject answer;
        try {
            answer = new JSONObject(body);
            JSONObject result = new JSONObject();
            result.put("error_code", answer.optInt("error_code"));
            result.put("error_msg", answer.optString("error_msg"));
            synchronized (this) {
                lastResult = result;
            }
        } catch (JSONException e) {
            LogUtil.c("e", "handleResponse: not JSON: " + body);
            return;
        }
        if (answer.optInt("error_code") == 0 && answer.has("version")) {
            parseConfig(0, body);
        }
    }

    /** The built-in config; its version goes with each upload as config_preset_version. */
    public void setConfig(String config) {
        try {
            configPresetVersion = new JSONObject(config).optString("version", "");
        } catch (JSONException e) {
            configPresetVersion = "";
        }
    }

    /** Applies a config: code -1 for one read here, 0 for one from the server, which is also saved. */
    public void parseConfig(int code, String config) {
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (JSONException e) {
            LogUtil.c("e", "parseConfig(" + code + "): not JSON: " + config);
            return;
        }
        synchronized (this) {
            configVersion = json.optString("version", configVersion);
            if (json.has("config_table_id")) {
                ParamsBean bean = new ParamsBean();
                bean.configTableId = json.optInt("config_table_id");
                paramsBean = bean;
            }
            JSONObject startParams = json.optJSONObject("params");
            if (startParams != null) {
                params = startParams;
            }
        }
        JSONObject switches = json.optJSONObject("switches");
        if (switches != null) {
            for (Iterator<String> it = switches.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject item = switches.optJSONObject(name);
                if (item == null) {
                    continue;
                }
                ConfigChange change = new ConfigChange();
                change.state = item.optInt("state");
                change.dir = item.optString("dir");
                change.subDir = item.optString("sub_dir");
                change.interval = item.optInt("interval");
                change.duration = item.optInt("duration");
                change.url = item.optString("url");
                // state 2 also asks for the verbose details in the analytics records
                if ("sw_sdk_statistic".equals(name)) {
                    AsrManager uploader = AsrManager.getInstance();
                    uploader.enabled = change.state != 0;
                    uploader.verbose = change.state == 2;
                }
                ConfigHolder.manager.update(name, change);
            }
        }
        if (code >= 0 && context != null) {
            try {
                File file = new File(getConfigFilePath(context));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                LogUtil.c("e", "save config failed: " + e);
            }
        }
    }

    /** The server's start parameters for pid; empty when it gave none. */
    public synchronized HashMap getUploadParams(int pid) {
        HashMap map = new HashMap();
        JSONObject pidParams = params.optJSONObject(String.valueOf(pid));
        if (pidParams != null) {
            for (Iterator<String> it = pidParams.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, pidParams.opt(key));
            }
        }
        return map;
    }

    /** Ends the upload in flight, if any. */
    public void stop() {
        HttpURLConnection connection = httpConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** The HTTP proxy of the system properties http.proxyHost/http.proxyPort; null when none is set. */
    public static Proxy getProxy() {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.getInteger("http.proxyPort", 80)));
    }

    public static String getConfigFilePath(Context context) {
        File dir = new File(context.getFilesDir(), "baiduASR");
        ConfigManager.rootDir = dir.getPath();
        return new File(dir, "asr_config.json").getPath();
    }

    /** The asset asr_config.json; "" when it cannot be read. */
    public static String getDefaultConfig(Context context) {
        try (InputStream in = context.getAssets().open("asr_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.c("e", "getDefaultConfig: " + e);
            return "";
        }
    }

    /** Writes the built-in config to path when there is no file yet, or always with overwrite. */
    public static void prepareConfigFile(Context context, String path, boolean overwrite) {
        File file = new File(path);
        if (file.exists() && !overwrite) {
            return;
        }
        String config = getDefaultConfig(context);
        if (config.isEmpty()) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.c("e", "prepareConfigFile failed: " + e);
        }
    }
}
