/*
 * Builds and holds one network engine, configuring its builder entirely through reflection from a
 * shared option map, fixed host constants and an inline JSON tuning string. Callers get the loader
 * from getInstance and then call init with a Context; init runs its setup only while no engine
 * exists and initialized is false. buildConfig fills the static map that init reads, and each
 * option falls back to a default when it is absent. After build, init attaches a network quality
 * listener and starts the engine's alternate QUIC interceptor, and it sets initialized only when
 * every step has succeeded.
 */
package app.solteto;

import android.content.Context;
import android.text.TextUtils;

import app.log.Logger2;
import app.util2.SpeechUtils;

import com.baidu.turbonet.net.TurbonetEngine;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SoltetoLoader {
    /**
     * Primary and backup addresses fed into the DNS backup host list; the qvse pair holds the same
     * two values as the vse pair.
     */
    public static final String vseHost = "203.0.113.10";
    public static final String vseBackupHost = "203.0.113.20";
    public static final String qvseHost = "203.0.113.10";
    public static final String qvseBackupHost = "203.0.113.20";




    public volatile static SoltetoLoader instance;
    public Context appContext;
    public Object engine = null;
    public boolean initialized=false;
    /**
     * Sent to the builder as the app cuid. It must be assigned before init, because it is read
     * only once while building.
     */
    public String appCuid="";
    public QualityListener qualityListener = null;


    /**
     * Static and shared: buildConfig writes into it on every call and init reads it back, so any
     * entry put here before init also reaches the builder.
     */
    public static final HashMap configMap = new HashMap();

    /**
     * Rewrites the same keys each time, so repeated calls leave the map unchanged. The backup host
     * value is a comma-terminated list of host|primary;backup entries: the vse host with
     * vseHost;vseBackupHost, then the qvse and audiotest entries.
     */
    public static HashMap buildConfig() {
        configMap.put("enableBaiduDns", true);
        configMap.put("enableQuic", true);
        configMap.put("enablePreconn", true);
        configMap.put("addPreconnPrefixes", "https://vse.service.example|2,https://qvse.service.example|1,");

        configMap.put("setForcedQuicHints", "qvse.service.example:443");
        StringBuilder temp= new StringBuilder();
        temp.append("vse.service.example|").append(vseHost).append(";").append(vseBackupHost).append(",");
        temp.append("qvse.service.example|").append(qvseHost).append(";").append(qvseBackupHost).append(",");
        temp.append("audiotest.service.example|").append(vseHost).append(";").append(vseBackupHost).append(",");

        configMap.put("addBdnsBackupHosts", temp.toString());

        return  configMap;

    }
    /**
     * Double-checked locking on a volatile field, so other threads never see a half-built loader.
     * A missing Solteto class is only logged and the loader is still published; init then fails
     * inside its own catch.
     */
    public static SoltetoLoader getInstance() {
        if (instance == null) {
            synchronized (SoltetoLoader.class) {
                if (instance == null) {
                    SoltetoLoader loader = new SoltetoLoader();
                    loader.engine = null;
                    loader.initialized = false;
                    loader.appCuid = "";
                    loader.qualityListener = null;
                    try {
                        Class.forName("com.baidu.turbonet.net.TurbonetEngine");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    instance = loader;
                }
            }
        }
        return instance;
    }


    /**
     * Synchronized, so two threads cannot build two engines at once.
     */
    public final synchronized void init(Context context) {

        // A null context skips setup silently. Because engine is assigned before the listener
        // step, a failure after the build leaves engine set and blocks any later retry, while a
        // failure before it lets init run again.
        if (engine == null && context != null && !initialized) {
            appContext = context.getApplicationContext();
            boolean enableDns = true;
            boolean enableQuic = true;
            boolean enablePreconn = true;
            String hints = "";
            String preconn = "";
            try {
                // the engine builder is driven through reflection
                Class eBuilderClass = Class.forName("com.baidu.turbonet.net.TurbonetEngine$Builder");
                Constructor eBuild = eBuilderClass.getDeclaredConstructor(Context.class);
                Object eBuilderObj = eBuild.newInstance(appContext);

                HashMap configMap = buildConfig();

                // enableBaiduDns
                if ((Boolean) configMap.get("enableBaiduDns") != null) {
                    enableDns = (Boolean) configMap.get("enableBaiduDns");
                } else {
                    enableDns = true;
                }
                // enableQuic
                if ((Boolean) configMap.get("enableQuic") != null) {
                    enableQuic = (Boolean) configMap.get("enableQuic");
                } else {
                    enableQuic = true;
                }
                // enablePreconn
                if (configMap.get("enablePreconn") != null) {
                    enablePreconn = (boolean) configMap.get("enablePreconn");
                } else {
                    enablePreconn = true;
                }
                // setForcedQuicHints
                if (configMap.get("setForcedQuicHints") != null) {
                    hints = (String) configMap.get("setForcedQuicHints");
                } else {
                    hints = "qvse.service.example:443";
                }
                // addPreconnPrefixes
                if (configMap.get("addPreconnPrefixes") != null) {
                    preconn = (String) configMap.get("addPreconnPrefixes");
                } else {
                    preconn = "https://vse.service.example|2,https://qvse.service.example|1,";
                }

                Method mtd = eBuilderClass.getDeclaredMethod("setAppName", String.class);
                mtd.invoke(eBuilderObj, "vse");
                mtd = eBuilderClass.getDeclaredMethod("setAppVersion", String.class);
                mtd.invoke(eBuilderObj, "1.0");
                mtd = eBuilderClass.getDeclaredMethod("setAppCuid", String.class);
                mtd.invoke(eBuilderObj, appCuid);
                mtd = eBuilderClass.getDeclaredMethod("enableBaiduDns", boolean.class);
                mtd.invoke(eBuilderObj, enableDns);
                mtd = eBuilderClass.getDeclaredMethod("enableQuic", boolean.class);
                mtd.invoke(eBuilderObj, enableQuic);
                mtd = eBuilderClass.getDeclaredMethod("setForcedQuicHints", String.class);
                mtd.invoke(eBuilderObj, hints);
                // connection pre-warm
                mtd = eBuilderClass.getDeclaredMethod("enablePreconn", boolean.class);
                mtd.invoke(eBuilderObj, enablePreconn);

                mtd = eBuilderClass.getDeclaredMethod("enableNetworkQualityEstimator", boolean.class, String.class);
                mtd.invoke(eBuilderObj, true, "");

                if (!TextUtils.isEmpty("")) {
                    mtd = eBuilderClass.getDeclaredMethod("setLibraryName", String.class);
                    mtd.invoke(eBuilderObj, "");
                }

                if (!TextUtils.isEmpty(SpeechUtils.preconnHost)) {
                    Logger2.debug("b", "addPreconnPrefixes:" + "https://" + SpeechUtils.preconnHost + "|2,https://qvse.service.example|1,");
                    mtd = eBuilderClass.getDeclaredMethod("addPreconnPrefixes", String.class);
                    mtd.invoke(eBuilderObj, "https://" + SpeechUtils.preconnHost + "|2,https://qvse.service.example|1,");
                } else {
                    mtd = eBuilderClass.getDeclaredMethod("addPreconnPrefixes", String.class);
                    mtd.invoke(eBuilderObj, preconn);
                }
                // buildConfig never writes these four keys. Unless another caller adds them to the
                // map, the three strings are null and the start delay stays 0.
                String bceAccountId = (String) configMap.get("accountId");
                String bceSecretKey = (String) configMap.get("dnsSecret");
                String bceHttpDnsDomain = (String) configMap.get("dnsTag");
                int httpDnsStartDelay = 0;
                if (configMap.get("dnsStartDelay") != null) {
                    // Must be stored as an Integer; any other type throws into the outer catch.
                    httpDnsStartDelay = (Integer) configMap.get("dnsStartDelay");
                }

                mtd = eBuilderClass.getDeclaredMethod("enableBceHttpDns", String.class, String.class, String.class);
                mtd.invoke(eBuilderObj, bceAccountId, bceSecretKey, bceHttpDnsDomain);
                mtd = eBuilderClass.getDeclaredMethod("setHttpDnsStartDelay", int.class);
                mtd.invoke(eBuilderObj, httpDnsStartDelay);

                //set http proxy
                if (!TextUtils.isEmpty("")) {
                    try {
                        Logger2.debug("b", "setHttpProxy begin");
                        URL proxyUrl = new URL("");
                        InetAddress address = InetAddress.getByName(proxyUrl.getHost());
                        String ip = address.getHostAddress();
                        int port = proxyUrl.getPort();
                        Logger2.debug("b", "proxy ip: " + ip + " port: " + port);
                        Method setShareProxyForAppMethod =
                                eBuilderClass.getDeclaredMethod("setProxyForApp",
                                        new Class[]{Proxy.Type.class, String.class, int.class});
                        setShareProxyForAppMethod.invoke(eBuilderObj,
                                Proxy.Type.HTTP, ip, port);
                        Logger2.debug("b", "setHttpProxy end");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger2.error("b", "SetAgent fail: agent url not invalid!");
                    }

                }

                // The JSON text is passed to the builder as a plain string, grouped into conn,
                // bdns, ssl and nq sections of timing and weak-network settings.
                mtd = eBuilderClass.getDeclaredMethod("applyBaiduConfiguration", String.class);
                mtd.invoke(eBuilderObj,
                        "{" +
                                "  \"conn\": {" +
                                "    \"preconnect_first_start_delay\": 500," +
                        "    \"maintain_check_interval\": 7210," +
                                "  }," +
                        "  \"bdns\": {" +
                                "    \"label\": \"vse\"," +
                        "    \"force_http_dns_to_v2\": true," +
                        "  }," +
                        "\"ssl\": {" +
                        "\"zero_rtt_enabled\": false," +
                        "}," +
                        "  \"nq\": {" +
                        "     \"network_quality_enabled\": true," +
                        "     \"watch_all\": true," +
                        "     \"rejudge_interval_sec\": 10," +
                        "     \"weak_window_sec\": 30," +
                        "     \"weak_min_cnt\": 10," +
                        "     \"probe_enabled\": false," +
                        "     \"weak_policy_tcp_retrans_enable\": true," +
                        "     \"weak_policy_tcp_retrans_percentage\": 30," +
                        "     \"weak_policy_tcp_recv_len_enable\": false," +
                        "     \"weak_policy_http_ttfb_enable\": true," +
                        "     \"weak_policy_http_ttfb_threshold_ms\": 800," +
                        "     \"weak_policy_http_ttfb_percentage\": 30," +
                        "     \"weak_policy_tcp_rtt_enable\": true," +
                        "     \"weak_policy_tcp_rtt_threshold_ms\": 500," +
                        "     \"weak_policy_tcp_rtt_percentage\": 30," +
                        "     \"debug_log\": false," +
                        "  }," +
                        "}");

                // Rebuilt from the constants rather than read from the addBdnsBackupHosts map
                // entry, so editing that entry does not change what the builder receives; keep the
                // two in step.
                StringBuilder temp= new StringBuilder();
                temp.append("vse.service.example|").append(vseHost).append(";").append(vseBackupHost).append(",");
                temp.append("qvse.service.example|").append(qvseHost).append(";").append(qvseBackupHost).append(",");
                temp.append("audiotest.service.example|").append(vseHost).append(";").append(vseBackupHost).append(",");

                mtd = eBuilderClass.getDeclaredMethod("addBdnsBackupHosts", String.class);
                mtd.invoke(eBuilderObj, temp.toString());

                // build
                mtd = eBuilderClass.getDeclaredMethod("build");
                // Any exception a builder method throws arrives wrapped by invoke and is handled
                // by the outer catch.
                Object obj = mtd.invoke(eBuilderObj);
                engine = obj;
                Logger2.debug("b", "SoltetoEngineObj = " + engine);
                // A fresh single-thread executor is created for each successful build and handed
                // to the listener's base constructor.
                ExecutorService temService = Executors.newSingleThreadExecutor();
                // A failure to construct the listener is only logged, so the engine stays usable
                // without it; the null check below then skips both engine calls.
                try {
                    qualityListener = new QualityListener(temService);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (qualityListener != null) {
                    ((TurbonetEngine) engine).startAltQuicInterceptor();
                    ((TurbonetEngine) engine).addNetworkQualityListener(qualityListener);
                }
                Logger2.debug("b", "solteto init successfully");
                // Set last, so it is true only when every step above has completed.
                initialized = true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.error("b", "solteto lib init failed ");
            }
        }
    }
}
