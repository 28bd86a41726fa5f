package com.baidu.rtc.logreport;

/**
 * Statistics of one user's stream in a session: the addresses of the connection and how long
 * each step up to rendering took, in ms from the session start.
 */
public class HUDStatistics {
    public enum RtcRenderStep {
        RTC_RENDER_STEP_SDK,
        RTC_RENDER_STEP_SETUPD,
        RTC_RENDER_STEP_WEBSOCKET_OPENED,
        RTC_RENDER_STEP_USER_JOINED,
        RTC_RENDER_STEP_SUBSCRIBE,
        RTC_RENDER_STEP_SET_REMOTE_DESCRIPTION,
        RTC_RENDER_STEP_SET_LOCAL_DESCRIPTION,
        RTC_RENDER_STEP_RWEBRTCUP
    }

    public String mClientIp;
    public String mRemoteIp;
    /** [step][media]: media 0 the whole stream. */
    public final long[][] deltaStateMs = new long[RtcRenderStep.values().length][1];

    public void setDeltaStateMs(int step, int media, long ms) {
        deltaStateMs[step][media] = ms;
    }
}
