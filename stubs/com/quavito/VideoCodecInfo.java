// Stand-in for the WebRTC engine's VideoCodecInfo.
package com.quavito;

import java.util.Map;

/**
 * No equals or hashCode, unlike WebRTC.
 */
public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }
}
