// Stand-in for the WebRTC engine's AudioDeviceModule.
package com.quavito.audio;

public interface AudioDeviceModule {
    void release();
}
