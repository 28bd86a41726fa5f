// Stand-in for the WebRTC engine's legacy StatsObserver.
package com.quavito;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
