// Stand-in for the TurboNet network library's quality listener (com.baidu.turbonet.net): the engine
// reports network quality estimates to it on its executor.
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

public abstract class NetworkQualityListener {
    private final Executor executor;

    public NetworkQualityListener(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    /** A quality estimate: a level (0 unknown, 1 good, 2 weak, 3 offline) and its basis, as JSON. */
    public void onNetworkQualityChanged(int level, String stats) {
    }
}
