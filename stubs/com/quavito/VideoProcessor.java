// Stand-in for the WebRTC engine's VideoProcessor (only passed around: frames are not processed).
package com.quavito;

public interface VideoProcessor {
}
