// Stand-in for the WebRTC engine's RTCStatsReport (scrambled name: ke = getStatsMap).
package com.quavito;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> ke() {
        return stats;
    }
}
