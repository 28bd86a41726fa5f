// Stand-in for the WebRTC engine's MediaStream (scrambled names: ke = audioTracks, me = videoTracks).
package com.quavito;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> ke = new ArrayList<>();
    public final List<VideoTrack> me = new ArrayList<>();
}
