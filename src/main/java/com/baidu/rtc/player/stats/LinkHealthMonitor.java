package com.baidu.rtc.player.stats;

/**
 * Judges the link from successive reports: down when nothing arrived for intervalMs, broken when
 * nothing arrived for timeoutMs, up again when bytes flow after either.
 */
public class LinkHealthMonitor {
    public interface LinkHealthListener {
        void onLinkBreak(BRTCStatsReport report);

        void onLinkHealthDown(BRTCStatsReport report);

        void onLinkHealthUp(BRTCStatsReport report);
    }

    /** 0 healthy, 1 down, 2 broken. */
    private int level;

    void check(BRTCStatsReport report, long intervalMs, long timeoutMs, LinkHealthListener listener) {
        int now = report.stalledMs >= timeoutMs ? 2 : report.stalledMs >= intervalMs ? 1 : 0;
        if (now == level || listener == null) {
            level = now;
            return;
        }
        if (now == 0) {
            listener.onLinkHealthUp(report);
        } else if (now == 2) {
            listener.onLinkBreak(report);
        } else if (level == 0) {
            listener.onLinkHealthDown(report);
        }
        level = now;
    }
}
