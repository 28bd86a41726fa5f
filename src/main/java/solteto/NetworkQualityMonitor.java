/*
 * Subclasses the Turbonet network quality listener with no overrides, only handing a callback
 * executor to its parent.
 */
package solteto;

import com.baidu.turbonet.net.NetworkQualityListener;

import java.util.concurrent.ExecutorService;

public final class NetworkQualityMonitor extends NetworkQualityListener {
    public NetworkQualityMonitor(ExecutorService executor) {
        super(executor);
    }
}
