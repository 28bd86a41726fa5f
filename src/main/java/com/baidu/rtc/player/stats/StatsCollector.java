/*
 * Turns the engine's raw stats into BRTCStatsReport snapshots. addReports stores the newest
 * StatsReport array, and each update sums it into a new report, adds the receive rate and stall
 * time, publishes the report for getReport and hands it to LinkHealthMonitor. The synchronized
 * methods share one lock.
 */
package com.baidu.rtc.player.stats;

import com.quavito.StatsReport;

import java.util.ArrayDeque;

/**
 * Keeps the engine's latest stats and turns them into reports: bytes and frames received, the
 * receive rate over a sample window, and the link's health.
 */
public class StatsCollector {
    private final long sampleWindowMs;
    /**
     * Both limits are in milliseconds. Until they are set they are 0, so LinkHealthMonitor rates
     * every update as broken.
     */
    private long timeoutMs;
    private long intervalMs;
    private LinkHealthMonitor.LinkHealthListener listener;
    private final LinkHealthMonitor monitor = new LinkHealthMonitor();
    /** Pairs of (time ms, bytes received) within the sample window. */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private long lastArrivalMs = System.currentTimeMillis();
    private BRTCStatsReport latest = new BRTCStatsReport();
    private StatsReport[] reports = new StatsReport[0];

    public StatsCollector(int sampleWindowMs) {
        this.sampleWindowMs = sampleWindowMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void setLinkHealthListener(LinkHealthMonitor.LinkHealthListener listener) {
        this.listener = listener;
    }

    public synchronized void addReports(StatsReport[] reports) {
        this.reports = reports;
    }

    public synchronized void update() {
        BRTCStatsReport report = new BRTCStatsReport();
        report.timestampMs = System.currentTimeMillis();
        // Counts add up across every report, while width and height keep the last value seen.
        for (StatsReport r : reports) {
            for (StatsReport.Value v : r.values) {
                if ("bytesReceived".equals(v.name)) {
                    report.bytesReceived += parse(v.value);
                } else if ("framesReceived".equals(v.name)) {
                    report.framesReceived += parse(v.value);
                } else if ("frameWidth".equals(v.name)) {
                    report.frameWidth = (int) parse(v.value);
                } else if ("frameHeight".equals(v.name)) {
                    report.frameHeight = (int) parse(v.value);
                }
            }
        }
        if (report.bytesReceived > latest.bytesReceived) {
            lastArrivalMs = report.timestampMs;
        }
        samples.addLast(new long[]{report.timestampMs, report.bytesReceived});
        // Drops the oldest sample while it is older than the window, but never goes below two
        // samples, so after a long gap the rate spans that gap.
        while (samples.size() > 2 && report.timestampMs - samples.peekFirst()[0] > sampleWindowMs) {
            samples.removeFirst();
        }
        long spanMs = report.timestampMs - samples.peekFirst()[0];
        // Bytes times 8 per millisecond equals kilobits per second: 8750 bytes over 700 ms gives
        // 100. The first update has a zero span and gets 0.
        report.receiveKbps = spanMs > 0 ? (report.bytesReceived - samples.peekFirst()[1]) * 8 / spanMs : 0;
        report.stalledMs = report.timestampMs - lastArrivalMs;
        latest = report;
        monitor.check(report, intervalMs, timeoutMs, listener);
    }

    public synchronized BRTCStatsReport getReport() {
        return latest;
    }

    /**
     * Keeps the report array and the arrival time, so later updates still run, only without
     * events.
     */
    public synchronized void release() {
        listener = null;
        samples.clear();
    }

    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
