/*
 * Lazily creates one shared manager that builds a Turbonet network engine through reflection and
 * then offers host resolution and network quality queries on it. getInstance loads the engine
 * class, and init(Context) reads flags and strings from the static map that buildConfigMap
 * refills. It applies them, fixed settings, an optional preconnect host and an optional HTTP proxy
 * to the engine builder, builds the engine, and attaches a NetworkQualityMonitor running on a
 * single-thread executor. refreshNetworkQualityStats and getDnsResult do nothing useful until init
 * has set the engine field.
 */
package solteto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.speechutil.SpeechUtils;

import com.baidu.speech.utils.LogUtil;
import com.baidu.turbonet.net.TurbonetEngine;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SoltetoManager {
    /**
     * Volatile so that the unsynchronized first null check in getInstance sees the manager only
     * after its fields were written.
     */
    public static volatile SoltetoManager instance = null;
    /**
     * Set by getInstance to the engine class, or left null if the class cannot be loaded;
     * getDnsResult looks up resolveHost on it.
     */
    public Class engineClass = null;
    /**
     * Null until init reaches the build step; the other methods use a non-null engine as the sign
     * that they may call into it.
     */
    public Object engine = null;

    public Context appContext;

    /**
     * Becomes true only after every init step succeeded; together with a non-null engine it makes
     * later init calls return at once.
     */
    public boolean initialized = false;

    /**
     * Handed to the builder's setAppCuid during init, so it must be assigned before init runs to
     * have any effect.
     */
    public String appCuid = "";


    public NetworkQualityMonitor qualityListener = null;

    /**
     * Static and shared by every caller; buildConfigMap overwrites its fixed keys on each call,
     * while other keys put here, such as the DNS credentials, are kept.
     */
    public static final HashMap configOverrides = new HashMap();

    /**
     * Joined into the backup host lists in init and buildConfigMap; both host groups use the same
     * pair of values.
     */
    public static final String bdnsPrimaryIp = "119.75.222.168";
    public static final String bdnsBackupIp = "182.61.62.25";
    public static final String quicPrimaryIp = "119.75.222.168";
    public static final String quicBackupIp = "182.61.62.25";


    /**
     * If the class lookup fails, the error is only printed and the manager is still published with
     * engineClass null.
     */
    public static SoltetoManager getInstance() {
        if (instance == null) {
            synchronized (SoltetoManager.class) {
                if (instance == null) {
                    // publish the instance only once it is fully set up
                    SoltetoManager manager = new SoltetoManager();
                    try {
                        manager.engineClass = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
                    } catch (ClassNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so that concurrent callers cannot build two engines. Any exception in the
     * builder steps is caught below and leaves initialized false; if it happens after build, the
     * engine field stays set and later calls return without retrying.
     */
    public synchronized void init(Context ctx) {
        if (engine == null && ctx != null && !initialized) {
            appContext = ctx.getApplicationContext();
        } else {
            return;
        }

        try {
            Class soltetoBuilderClass = Class.forName("com.baidu.turbonet.net.TurbonetEngine$Builder");
            // The builder receives the application context stored above, not the context passed
            // in.
            Object builderInstance = soltetoBuilderClass.getDeclaredConstructor(new Class[]{Context.class}).newInstance(new Object[]{appContext});
            HashMap configMap = buildConfigMap();

            // read config values, with defaults for missing keys
            boolean enableBaiduDns = true;
            // A value here of another type than Boolean throws ClassCastException, which the outer
            // catch turns into a failed init.
            if (configMap.get("enableBaiduDns") != null) {
                enableBaiduDns = ((Boolean) configMap.get("enableBaiduDns")).booleanValue();
            }
            boolean enableQuic = true;
            if (configMap.get("enableQuic") != null) {
                enableQuic = ((Boolean) configMap.get("enableQuic")).booleanValue();
            }
            boolean enablePreconn = true;
            if (configMap.get("enablePreconn") != null) {
                enablePreconn = ((Boolean) configMap.get("enablePreconn")).booleanValue();
            }
            String forcedQuicHints = "qvse.baidu.com:443";
            if (configMap.get("setForcedQuicHints") != null) {
                forcedQuicHints = (String) configMap.get("setForcedQuicHints");
            }
            String addPreconnPrefixes = "https://vse.baidu.com|2,https://qvse.baidu.com|1,";
            if (configMap.get("addPreconnPrefixes") != null) {
                addPreconnPrefixes = (String) configMap.get("addPreconnPrefixes");
            }

            // config.
            soltetoBuilderClass.getDeclaredMethod("setAppName", new Class[]{String.class}).invoke(builderInstance, new Object[]{"vse"});
            soltetoBuilderClass.getDeclaredMethod("setAppVersion", new Class[]{String.class}).invoke(builderInstance, new Object[]{"1.0"});
            soltetoBuilderClass.getDeclaredMethod("setAppCuid", new Class[]{String.class}).invoke(builderInstance, new Object[]{appCuid});


            // These three calls pass the map values read above, each true when its key is absent.
            soltetoBuilderClass.getDeclaredMethod("enableBaiduDns", new Class[]{boolean.class}).invoke(builderInstance, new Object[]{Boolean.valueOf(enableBaiduDns)});
            soltetoBuilderClass.getDeclaredMethod("enableQuic", new Class[]{boolean.class}).invoke(builderInstance, new Object[]{Boolean.valueOf(enableQuic)});
            soltetoBuilderClass.getDeclaredMethod("setForcedQuicHints", new Class[]{String.class}).invoke(builderInstance, new Object[]{forcedQuicHints});


            soltetoBuilderClass.getDeclaredMethod("enablePreconn", new Class[]{boolean.class}).invoke(builderInstance, new Object[]{Boolean.valueOf(enablePreconn)});

            // The network quality estimator is switched on whatever the map holds, with an empty
            // string as its second argument.
            soltetoBuilderClass.getDeclaredMethod("enableNetworkQualityEstimator", new Class[]{boolean.class, String.class}).invoke(builderInstance, new Object[]{Boolean.valueOf(true), ""});

            if (!TextUtils.isEmpty(""))
                soltetoBuilderClass.getDeclaredMethod("setLibraryName", new Class[]{String.class}).invoke(builderInstance, new Object[]{""});
            // A non-empty SpeechUtils.serverHost replaces the configured prefix list with one
            // built from it; entries have the form "url|number", separated by commas, and the
            // server host gets 2 like the first default entry.
            String debugBns = SpeechUtils.serverHost;
            if (!TextUtils.isEmpty(debugBns)) {
                LogUtil.b("a", new String[]{"addPreconnPrefixes:" + ("https://" + SpeechUtils.serverHost + "|2,https://qvse.baidu.com|1,")});
                Method m = soltetoBuilderClass.getDeclaredMethod("addPreconnPrefixes", new Class[]{String.class});
                m.invoke(builderInstance, new Object[]{"https://" + SpeechUtils.serverHost + "|2,https://qvse.baidu.com|1,"});
            } else {
                soltetoBuilderClass.getDeclaredMethod("addPreconnPrefixes", new Class[]{String.class}).invoke(builderInstance, new Object[]{addPreconnPrefixes});
            }
            // dns.
            String accountId = (String) configMap.get("accountId");
            // Unlike the flags, the account, secret and tag have no defaults; buildConfigMap does
            // not set them, so each is null unless a caller put it into configOverrides.
            String dnsSecret = (String) configMap.get("dnsSecret");
            String dnsTag = (String) configMap.get("dnsTag");
            int dnsDelay = 0;
            // The delay defaults to 0 and must be stored as an Integer, or the cast fails and init
            // fails with it.
            if (configMap.get("dnsStartDelay") != null) {
                dnsDelay = ((Integer) configMap.get("dnsStartDelay")).intValue();
            }
            soltetoBuilderClass.getDeclaredMethod("enableBceHttpDns", new Class[]{String.class, String.class, String.class}).invoke(builderInstance, new Object[]{accountId, dnsSecret, dnsTag});
            soltetoBuilderClass.getDeclaredMethod("setHttpDnsStartDelay", new Class[]{int.class}).invoke(builderInstance, new Object[]{Integer.valueOf(dnsDelay)});

            // set proxy.
            if (!TextUtils.isEmpty(SpeechUtils.agentUrl)) {
                try {
                    Log.d("a", "setHttpProxy begin");
                    // A malformed URL and an unresolvable host both throw IOException subclasses,
                    // caught below, so init goes on without a proxy.
                    URL proxyUrl = new URL(SpeechUtils.agentUrl);
                    // The proxy host is resolved here to an IP literal before it reaches the
                    // builder, so this call does a blocking lookup.
                    String proxyHost = InetAddress.getByName(proxyUrl.getHost()).getHostAddress();
                    // getPort returns -1 when the URL has no explicit port; the protocol default
                    // is used then, for example 80 for http.
                    int proxyPort = proxyUrl.getPort() != -1 ? proxyUrl.getPort() : proxyUrl.getDefaultPort();
                    Log.d("a", "proxy ip: " + proxyHost + " port: " + proxyPort);
                    Method setHttpProxyMethod = soltetoBuilderClass.getDeclaredMethod("setProxyForApp", new Class[]{Proxy.Type.class, String.class, int.class});
                    setHttpProxyMethod.invoke(builderInstance, new Object[]{Proxy.Type.HTTP, proxyHost, Integer.valueOf(proxyPort)});
                    Log.d("a", "setHttpProxy end");
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.e("a", "SetAgent fail: agent url not invalid!");
                }
            }

            // bdns lib profile.
            soltetoBuilderClass.getDeclaredMethod("applyBaiduConfiguration", new Class[]{String.class}).invoke(builderInstance, new Object[]{"{" +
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
                    "}"
            });
            // dns backup hosts.
            soltetoBuilderClass.getDeclaredMethod("addBdnsBackupHosts", new Class[]{String.class}).invoke(builderInstance, new Object[]{"vse.baidu.com|" + bdnsPrimaryIp + ";" + bdnsBackupIp + "," +
                    "qvse.baidu.com|" + quicPrimaryIp + ";" + quicBackupIp + "," +
                    "audiotest.baidu.com|" + bdnsPrimaryIp + ";" + bdnsBackupIp + "," +
                    ""});
            // build solteto engine.
            engine = soltetoBuilderClass.getDeclaredMethod("build", new Class[0]).invoke(builderInstance, new Object[0]);

            // The executor is given to the monitor's parent; the manager keeps no reference of its
            // own to it.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            try {
                qualityListener = new NetworkQualityMonitor(executorService);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If building the monitor threw, the engine is kept without the alternate QUIC
            // interceptor and the listener, yet init still ends as successful.
            if (qualityListener != null) {
                ((TurbonetEngine) engine).startAltQuicInterceptor();
                ((TurbonetEngine) engine).addNetworkQualityListener(qualityListener);
            }
            LogUtil.b("a", "solteto init successfully");
            initialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.c("a", "solteto lib init failed ");
        }
    }

    /**
     * Rewrites the fixed keys on the shared static map each call and returns that same map, not a
     * copy, so changes the caller makes to it persist. The flag and string values equal the
     * defaults in init, so overriding them needs a put after this call returns.
     */
    public static HashMap buildConfigMap() {
        configOverrides.put("enableBaiduDns", Boolean.valueOf(true));
        configOverrides.put("enableQuic", Boolean.valueOf(true));
        configOverrides.put("enablePreconn", Boolean.valueOf(true));
        configOverrides.put("addPreconnPrefixes", "https://vse.baidu.com|2,https://qvse.baidu.com|1,");
        configOverrides.put("setForcedQuicHints", "qvse.baidu.com:443");
        configOverrides.put("addBdnsBackupHosts",
                "vse.baidu.com|" + bdnsPrimaryIp + ";" + bdnsBackupIp + "," +
                        "qvse.baidu.com|" + quicPrimaryIp + ";" + quicBackupIp + "," +
                        "audiotest.baidu.com|" + bdnsPrimaryIp + ";" + bdnsBackupIp + "," +
                        "");
        return configOverrides;
    }


    /**
     * Parses the string and returns the URL unchanged; a MalformedURLException leaves through
     * rethrow without being declared.
     */
    public static URL toSoltetoUrl(String requestUrl) {
        try {
            URL url = new URL(requestUrl);
            boolean isQuic = false;
            LogUtil.e("a", "getSoltetoUrl url=" + requestUrl + " ,isQuic=" + isQuic);
            return url;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Asks the engine to deliver its current stats to the monitor; returns quietly when init has
     * not produced both the engine and the listener.
     */
    public void refreshNetworkQualityStats() {
        if (engine == null || qualityListener == null) {
            return;
        }
        ((TurbonetEngine) engine).getNetworkQualityStats(qualityListener);

    }

    /**
     * Reads the engine under the manager's lock, then calls resolveHost with the arguments false
     * and 500 and returns the string it gives. An empty string comes back when there is no engine
     * or when the lookup or the call throws.
     */
    public String getDnsResult(String url) {
        SoltetoManager instance = SoltetoManager.getInstance();
        Object engineClass;
        synchronized (instance) {
            engineClass = instance.engine;
        }
        String url1 = "";
        if (engineClass != null)
            try {
                LogUtil.b("a", new String[]{"getDnsResult start:" + System.currentTimeMillis()});
                // The method is found by its exact signature (String, boolean, int); a mismatch
                // throws NoSuchMethodException, caught below.
                Method resolveHost = this.engineClass.getDeclaredMethod("resolveHost", new Class[]{String.class, boolean.class, int.class});
                url1 = (String) resolveHost.invoke(this.engine, new Object[]{url, Boolean.valueOf(false), Integer.valueOf(500)});
                LogUtil.b("a", new String[]{"getDnsResult end:" + System.currentTimeMillis()});
                LogUtil.b("a", new String[]{"getDnsResult ipAddress:" + url1});
                return url1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return url1;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable passes unchanged; the method never
        // returns, and its RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
