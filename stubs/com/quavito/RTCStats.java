// Stand-in for the WebRTC engine's RTCStats (scrambled names: ke = id, when = type,
// up = timestampUs, me = members).
package com.quavito;

import java.util.Map;

public class RTCStats {
    private final String id;
    private final String type;
    private final double timestampUs;
    private final Map<String, Object> members;

    RTCStats(String id, String type, double timestampUs, Map<String, Object> members) {
        this.id = id;
        this.type = type;
        this.timestampUs = timestampUs;
        this.members = members;
    }

    public String ke() {
        return id;
    }

    public String when() {
        return type;
    }

    public double up() {
        return timestampUs;
    }

    public Map<String, Object> me() {
        return members;
    }
}
