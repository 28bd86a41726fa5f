/*
 * Runs one of several queued jobs, chosen by opcode. Opcode 0 builds a JSON description of the
 * device, the SDK and the last config-update result from two parameter maps. It posts that JSON to
 * a config-update URL and passes any HTTP 200 body to the uploader's handleResponse. It shares
 * state with ConfigUploader: hostIp is set here before connecting so the hostname verifier can
 * compare against it, and httpConnection is held on the uploader for one request and cleared
 * afterwards. The other opcodes only forward their three stored objects to billing calls, so what
 * each field holds depends on the opcode.
 */
package speech.upload;

import app.media.MediaDelegate;

import app.ota.AlgorithmHolder;

import app.speechutil.ArrayUtil;
import app.speechutil.EnergyFormatter;

import purchase.Payload;

import billing.KeyData;

import solteto.SoltetoManager;

import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.N_2;
import com.android.billingclient.api.Q_2;
import com.android.billingclient.api.l_2;
import com.baidu.speech.utils.LogUtil;
import com.google.android.gms.internal.play_billing.zzie;

import io.flutter.plugins.inapppurchase.f;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UploadTask implements Runnable {
    /**
     * Selects the branch in run(); the second constructor fixes it at 0, and the first takes it
     * from the caller.
     */
    public final int opcode;
    /**
     * target, source and extra hold different types for each opcode; run() casts them to the types
     * its branch expects, so a mismatched type throws ClassCastException.
     */
    public final Object target;
    public final Object source;
    public final Object extra;

    /**
     * The argument order differs from the field order: the first argument becomes source, the
     * second becomes extra and the third becomes target.
     */
    public UploadTask(com.android.billingclient.api.d_2 object, Object object6, Object object10, int n) {
        this.opcode = n;
        this.source = object;
        this.extra = object6;
        this.target = object10;
    }

    /**
     * Builds the config-upload job: the uploader is target, params is source, and the map read for
     * device_id, app_version and location is extra.
     */
    public UploadTask(ConfigUploader listener, HashMap params, HashMap paramsMap2) {
        this.opcode = 0;
        this.target = listener;
        this.source = params;
        this.extra = paramsMap2;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0: {
                // The speech.config.url system property can replace the default endpoint, and each
                // run appends a fresh random UUID as the sn query value.
                final String url = System.getProperty("speech.config.url", "https://upl-v3.baidu.com/configupdate") + "?sn=" + UUID.randomUUID().toString();
                final ConfigUploader listener = (ConfigUploader) this.target;
                // getClass() throws a NullPointerException immediately if no uploader was passed.
                listener.getClass();
                String params = "";
                final HashMap paramsMap = (HashMap) this.source;
                final HashMap paramsMap2;
                // Both maps must be non-null and non-empty, or the body is just {}. If building
                // the JSON throws, params stays the empty string and an empty body is still
                // posted.
                if (paramsMap != null && paramsMap.size() != 0
                        && (paramsMap2 = (HashMap) this.extra) != null && paramsMap2.size() != 0) {
                    LogUtil.b("e", "params: " + paramsMap.toString() + ", extParams: " + paramsMap2.toString());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        final String longValue = (String) paramsMap.get("pid");
                        // pid falls back to -1. A missing or empty value gives -1, " 123 " trims
                        // and parses to 123, and "abc" fails Long.parseLong, is printed and leaves
                        // -1.
                        long long2 = -1;
                        if (!TextUtils.isEmpty((CharSequence) longValue)) {
                            final String string = longValue.trim();
                            try {
                                long2 = Long.parseLong(string);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        jsonObject.put("pid", long2);
                        String str = "product";
                        jsonObject.put("module", "asr");
                        final JSONObject jsonObject2 = new JSONObject();
                        final ParamsBean paramsBean = listener.paramsBean;
                        String product;
                        // When a ParamsBean exists the value is null, and org.json's put with a
                        // null value removes the key, so product appears only as phone when no
                        // bean is set.
                        if (paramsBean != null) {
                            product = null;
                        } else {
                            product = "phone";
                        }
                        jsonObject2.put(str, (Object) product);
                        jsonObject2.put("platform", (Object) "Android");
                        jsonObject2.put("cuid", paramsMap2.get("device_id"));
                        jsonObject2.put("cpu_arch", (Object) Build.CPU_ABI);
                        jsonObject2.put("device_os_version", (Object) Build.VERSION.RELEASE);
                        jsonObject2.put("device_model", (Object) Build.MODEL);
                        jsonObject2.put("network_state", (Object) ArrayUtil.getNetworkState(listener.context));
                        final JSONObject jsonObject3 = new JSONObject();
                        jsonObject3.put("type", (Object) "asr");
                        jsonObject3.put("sdk_version", (Object) "4.8.3.300");
                        jsonObject3.put("algorithm_version", (Object) AlgorithmHolder.instance.getVersion());
                        final JSONObject jsonObject4 = new JSONObject();
                        final ParamsBean paramsBean2 = listener.paramsBean;
                        int n = -2;
                        if (paramsBean2 != null) {
                            n = paramsBean2.configTableId;
                        }
                        jsonObject4.put("config_table_id", n);
                        String configVersion = "config_version";
                        String configVersionValue;
                        // This follows the same pattern: with a bean, config_version is left out
                        // of the JSON, and without one it is sent as an empty string.
                        if (listener.paramsBean != null) {
                            configVersionValue = null;
                        } else {
                            configVersionValue = "";
                        }
                        jsonObject4.put(configVersion, (Object) configVersionValue);
                        jsonObject4.put("config_preset_version", (Object) listener.configPresetVersion);
                        // error_code and status are both filled from the last result's error_code
                        // entry, which is 0 when absent; error_msg becomes "first request" when
                        // that entry is missing.
                        final JSONObject lastResult = listener.getLastResult();
                        String errorCode = "error_code";
                        jsonObject4.put(errorCode, lastResult.optInt(errorCode));
                        jsonObject4.put("error_msg", lastResult.optString("error_msg", "first request"));
                        jsonObject4.put("status", lastResult.optInt(errorCode));
                        final JSONObject jsonObject5 = new JSONObject();
                        jsonObject5.put("device_id", paramsMap2.get("device_id"));
                        jsonObject5.put("app_version", paramsMap2.get("app_version"));
                        jsonObject5.put("location", paramsMap2.get("location"));
                        jsonObject.put("device_info", (Object) jsonObject2);
                        jsonObject.put("config", (Object) jsonObject3);
                        jsonObject.put("latest_configupdate_info", (Object) jsonObject4);
                        jsonObject.put("extension", (Object) jsonObject5);
                        // params takes the built JSON only after every put has succeeded, so a
                        // partly built object is not sent.
                        final String built = jsonObject.toString();
                        LogUtil.b("e", "build params jsonObject: " + built);
                        params = built;
                    } catch (Exception ex4) {
                        LogUtil.c("e", new StringBuilder("build params error: ").append(ex4.getMessage()).toString());
                    }
                } else {
                    params = new JSONObject().toString();
                }
                OutputStream stream = null;
                try {
                    // hostIp is recorded before any connection opens because the hostname verifier
                    // reads it during the TLS handshake; a URL containing ws keeps the previous
                    // hostIp.
                    if (!url.contains("ws")) {
                        try {
                            listener.hostIp = new URL(url).getHost();
                        } catch (Exception ex_2) {
                            ex_2.printStackTrace();
                        }
                    }
                    LogUtil.b("e", "url: " + url + " mHostIp: " + listener.hostIp + " params: " + params);
                    SoltetoManager uploadConfig = SoltetoManager.getInstance();
                    Object engine;
                    // engine is read while holding the SoltetoManager instance's lock; a null
                    // engine selects a plain HttpURLConnection, and a non-null one selects the
                    // reflective Solteto path.
                    synchronized (uploadConfig) {
                        engine = uploadConfig.engine;
                    }
                    if (engine == null) {
                        LogUtil.b("e", "setupUploadConnection use HttpURLConnection");
                        // A non-null proxy from ConfigUploader is used for the connection;
                        // otherwise the connection opens without one.
                        final Proxy proxy = ConfigUploader.getProxy();
                        if (proxy != null) {
                            listener.httpConnection = (HttpURLConnection) new URL(url).openConnection(proxy);
                        } else {
                            listener.httpConnection = (HttpURLConnection) new URL(url).openConnection();
                        }
                    } else {
                        LogUtil.b("e", "setupUploadConnection use Solteto");
                        SoltetoManager.getInstance().getClass();
                        // Every Solteto call below is made by reflection. A missing class or
                        // method throws, and the catch below only prints it.
                        final URL turboUrl = SoltetoManager.toSoltetoUrl(url);
                        // The Solteto connection is opened through reflection
                        final Class[] paramClass = new Class[2];
                        paramClass[0] = URL.class;
                        paramClass[1] = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
                        final Class<?> clazz = Class.forName("com.baidu.turbonet.net.urlconnection.CronetHttpURLConnection");
                        final Method method = clazz.getDeclaredMethod("openConnection", paramClass);
                        uploadConfig = SoltetoManager.getInstance();
                        synchronized (uploadConfig) {
                            engine = uploadConfig.engine;
                        }
                        // openConnection was looked up with parameter types URL and TurbonetEngine
                        // and is invoked with a null receiver, so it runs as a static method
                        // taking the converted URL and the engine.
                        final Object connection = method.invoke(null, turboUrl, engine);
                        // These three setters are found by name at run time: a request timeout of
                        // 120, and true for both needFlushDataImmediately and setNoNeedResponse.
                        final Method method2 = connection.getClass().getDeclaredMethod("setRequestTimeout", new Class[]{Integer.TYPE});
                        method2.invoke(connection, 120);
                        Class<?> clazz2 = connection.getClass();
                        Class[] classArr = new Class[1];
                        Class TYPE2 = Boolean.TYPE;
                        classArr[0] = TYPE2;
                        final Method method3 = clazz2.getMethod("needFlushDataImmediately", classArr);
                        Object[] argArr2 = new Object[1];
                        argArr2[0] = Boolean.TRUE;
                        method3.invoke(connection, argArr2);
                        Class<?> clazz3 = connection.getClass();
                        Class[] classArr2 = new Class[1];
                        classArr2[0] = TYPE2;
                        clazz3.getMethod("setNoNeedResponse", classArr2).invoke(connection, Boolean.TRUE);
                        final String host = turboUrl.getHost();
                        final String protocol = turboUrl.getProtocol();
                        final String resolveDns = SoltetoManager.getInstance().getDnsResult(host);
                        LogUtil.b("e", "[setupUploadConnection] scheme:" + protocol + " mIpAddress: " + resolveDns);
                        // If the Solteto DNS lookup returns an address, it becomes the
                        // connection's destination; a null or empty result leaves the destination
                        // unset.
                        if (!TextUtils.isEmpty((CharSequence) resolveDns)) {
                            LogUtil.b("e", "uploadConnection set ipAddressAndPort:" + resolveDns);
                            connection.getClass().getDeclaredMethod("setDestinationAddress", new Class[]{String.class}).invoke(connection, resolveDns);
                        }
                        listener.httpConnection = (HttpURLConnection) connection;
                        // Host is set to the URL's host name, so the name is still sent when the
                        // destination was replaced by a resolved address.
                        listener.httpConnection.setRequestProperty("Host", host);
                    }
                    if (listener.httpConnection != null) {
                        // Only HttpsURLConnection instances get the uploader's hostname verifier;
                        // a Solteto connection gets it only if it is such a subclass.
                        if (listener.httpConnection instanceof HttpsURLConnection) {
                            final HttpsURLConnection sslConnection = (HttpsURLConnection) listener.httpConnection;
                            sslConnection.setHostnameVerifier(listener.hostnameVerifier);
                        }
                        listener.httpConnection.setRequestMethod("POST");
                        listener.httpConnection.setDoInput(true);
                        listener.httpConnection.setDoOutput(true);
                        listener.httpConnection.setUseCaches(false);
                        listener.httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                        // Both timeouts are in milliseconds and are set before getOutputStream,
                        // which opens the connection itself, so the later connect() has no effect.
                        listener.httpConnection.setConnectTimeout(5000);
                        listener.httpConnection.setReadTimeout(9000);
                        stream = listener.httpConnection.getOutputStream();
                        stream.write(params.getBytes());
                        stream.flush();
                        listener.httpConnection.connect();
                        final int responseCode = listener.httpConnection.getResponseCode();
                        LogUtil.e("e", "[startUploader] responseCode = " + responseCode);
                        String firstLayer = "e";
                        // Only a 200 response is read; any other code is logged and its body is
                        // ignored, so handleResponse is not called.
                        if (200 == responseCode) {
                            final BufferedReader firstReader = new BufferedReader(new InputStreamReader(listener.httpConnection.getInputStream()));
                            StringBuilder stringBuilder = new StringBuilder();
                            // Lines are joined without separators, so a multi-line body reaches
                            // handleResponse as a single line.
                            while (true) {
                                String s = firstReader.readLine();
                                if (s != null) {
                                    stringBuilder.append(s);
                                } else {
                                    try {
                                        firstReader.close();
                                    } catch (Exception ex_3) {
                                        ex_3.printStackTrace();
                                    }
                                    LogUtil.e(firstLayer, "response = " + stringBuilder.toString());
                                    listener.handleResponse(stringBuilder.toString());
                                    break;
                                }
                            }
                        }
                    } else {
                        LogUtil.b("e", "mUploadConnection is null");
                    }
                } catch (Exception ex_4) {
                    // Any failure in connecting, writing, reading or handling is printed and
                    // swallowed, so no exception reaches the caller of run().
                    ex_4.printStackTrace();
                } finally {
                    // Cleanup closes the stream and disconnects; the inner finally nulls
                    // httpConnection even if disconnect throws, so no finished connection stays on
                    // the uploader.
                    try {
                        EnergyFormatter.closeStream(stream);
                        if (listener.httpConnection != null) {
                            listener.httpConnection.disconnect();
                        }
                    } catch (Exception ex_5) {
                        ex_5.printStackTrace();
                    } finally {
                        listener.httpConnection = null;
                    }
                }
                return;
            }
            case 1: {
                // The same l_2 result goes first to d_2.J with code 4 and the
                // EXECUTE_ASYNC_TIMEOUT reason, then to f.f together with the Payload's token.
                final zzie reason = zzie.EXECUTE_ASYNC_TIMEOUT;
                final l_2 timeoutResult = Q_2.k;
                ((com.android.billingclient.api.d_2) this.source).J(4, timeoutResult, reason);
                final String token = ((Payload) this.target).token;
                ((f) this.extra).f(timeoutResult, token);
                return;
            }
            case 2: {
                // source, extra and target are passed to N_2.V in that order, which requires extra
                // to be a MediaDelegate and target an e_2.
                N_2.V((N_2) this.source, (MediaDelegate) this.extra, (io.flutter.plugins.inapppurchase.e_2) this.target);
                return;
            }
            case 3: {
                // The objects are forwarded the same way, but here extra must be a Payload and
                // target an f.
                N_2.U((N_2) this.source, (Payload) this.extra, (f) this.target);
                return;
            }
            default: {
                // Any opcode other than 0 to 3 lands here and requires a KeyData in extra, or the
                // cast throws.
                N_2.T((N_2) this.source, (KeyData) this.extra, (f) this.target);
                return;
            }
        }
    }
}
