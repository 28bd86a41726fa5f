package com.baidu.rtc;

/**
 * Names shared by the engine's parts.
 */
public interface RtcEngine {
    /** The statistics a connection gathers on its timer (see JanusConnection.startStatsTimer). */
    enum StatsEventType {
        GET_AUDIO_LEVEL_EVENT,
        GET_QUALITY_MONITOR_EVENT,
        GET_BWE_EVENT,
        GET_SLI_EVENT,
        GET_ANTI_WEAK_EVENT,
        GET_NETWORK_DOWN_STATE,
    }
}
