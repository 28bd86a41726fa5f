// Stand-in for the TurboNet network library (com.baidu.turbonet.net.TurbonetEngine): a Builder taking
// the options the tree sets by reflection; the engine resolves hosts from its configured backup host
// table (no lookups leave the machine) and reports network quality from the device's connectivity.
package com.baidu.turbonet.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TurbonetEngine {
    private final Context context;
    private final Map<String, String[]> backupHosts;
    private final List<NetworkQualityListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean altQuicInterceptor;

    TurbonetEngine(Builder builder) {
        this.context = builder.context;
        this.backupHosts = builder.backupHosts;
    }

    public void startAltQuicInterceptor() {
        altQuicInterceptor = true;
    }

    public void addNetworkQualityListener(NetworkQualityListener listener) {
        listeners.add(listener);
    }

    /** Reports the current estimate to listener on its executor. */
    public void getNetworkQualityStats(NetworkQualityListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        int level = info == null ? 0 : info.isConnected() ? 1 : 3;
        String stats = "{\"network\":\"" + (info == null ? "none" : info.getTypeName()) + "\",\"alt_quic\":" + altQuicInterceptor + "}";
        listener.getExecutor().execute(() -> listener.onNetworkQualityChanged(level, stats));
    }

    /** The first configured address of host, or "" when the table has none. */
    public String resolveHost(String host, boolean ipv6, int timeoutMs) {
        String[] ips = backupHosts.get(host);
        return ips == null || ips.length == 0 ? "" : ips[0];
    }

    public static class Builder {
        final Context context;
        final Map<String, String[]> backupHosts = new HashMap<>();
        public Builder(Context context) {
            this.context = context;
        }

        // Tuning options of a network stack the stand-in does not have: accepted, not used.

        public Builder setAppName(String v) { return this; }
        public Builder setAppVersion(String v) { return this; }
        public Builder setAppCuid(String v) { return this; }
        public Builder enableBaiduDns(boolean v) { return this; }
        public Builder enableQuic(boolean v) { return this; }
        public Builder setForcedQuicHints(String v) { return this; }
        public Builder enablePreconn(boolean v) { return this; }
        public Builder addPreconnPrefixes(String v) { return this; }
        public Builder enableNetworkQualityEstimator(boolean v, String config) { return this; }
        public Builder setLibraryName(String v) { return this; }
        public Builder enableBceHttpDns(String accountId, String secret, String tag) { return this; }
        public Builder setHttpDnsStartDelay(int v) { return this; }
        public Builder setProxyForApp(Proxy.Type type, String host, int port) { return this; }
        public Builder applyBaiduConfiguration(String v) { return this; }

        /** "host|ip;ip,host|ip;ip,..." */
        public Builder addBdnsBackupHosts(String table) {
            for (String entry : table.split(",")) {
                String[] parts = entry.split("\\|");
                if (parts.length == 2) {
                    backupHosts.put(parts[0], parts[1].split(";"));
                }
            }
            return this;
        }

        public TurbonetEngine build() {
            return new TurbonetEngine(this);
        }
    }
}
