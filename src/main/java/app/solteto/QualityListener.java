/*
 * Subclass of the engine's network quality listener that only forwards its ExecutorService to the
 * base constructor and adds no behavior.
 */
package app.solteto;

import com.baidu.turbonet.net.NetworkQualityListener;

import java.util.concurrent.ExecutorService;

public final class QualityListener extends NetworkQualityListener {

    public QualityListener(ExecutorService service) {
        super(service);
    }
}
