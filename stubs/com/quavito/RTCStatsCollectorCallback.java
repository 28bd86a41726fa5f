// Stand-in for the WebRTC engine's RTCStatsCollectorCallback.
package com.quavito;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
