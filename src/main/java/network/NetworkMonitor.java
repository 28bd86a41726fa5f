package network;

/**
 * Keeps when the SDK last re-checked the network, which it does each time a start is refused.
 */
public final class NetworkMonitor {
    public static final NetworkMonitor instance = new NetworkMonitor();

    /** When refresh last ran (ms since the epoch); 0 before. */
    public volatile long lastRefresh;

    public void refresh() {
        lastRefresh = System.currentTimeMillis();
    }
}
