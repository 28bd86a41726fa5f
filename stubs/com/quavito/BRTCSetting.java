// Stand-in for the fork's BRTCSetting. syncNTPTime: no run reaches an outside host, so the local
// clock is the time base. The native video transport does not exist in the engine stand-in, so
// there is nothing to clear or destroy.
package com.quavito;

public class BRTCSetting {
    public static void syncNTPTime() {
        Logging.d("BRTCSetting", "NTP sync skipped: the local clock is the time base");
    }

    public static void clearVideoTransport(long ssrc) {
    }

    public static void destroyVideoTransport() {
    }
}
