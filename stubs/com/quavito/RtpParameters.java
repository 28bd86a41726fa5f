// Stand-in for the WebRTC engine's RtpParameters (scrambled names: sep = encodings; Encoding
// sep = maxBitrateBps, end = minBitrateBps, sum = start bitrate, me = active, come = ssrc).
package com.quavito;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer sep;
        public Integer end;
        public Integer sum;
        public boolean me = true;
        public Long come;
    }

    public final List<Encoding> sep = new ArrayList<>();
}
