package com.baidu.rtc.player.stats;

/** What the player received, as of one stats update. */
public class BRTCStatsReport {
    public long timestampMs;
    public long bytesReceived;
    /** Receive rate over the collector's sample window. */
    public long receiveKbps;
    public long framesReceived;
    public int frameWidth;
    public int frameHeight;
    /** Time since bytes last arrived. */
    public long stalledMs;
}
