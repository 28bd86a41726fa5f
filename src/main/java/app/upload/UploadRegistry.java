/*
 * Keeps a process-wide map from upload name to APMUploadConfigure and accepts new entries only
 * while the current Agent's state is at least 1.
 */
package app.upload;

import app.agent.Agent;
import app.common.KeyData;
import app.log.LogHolder;

import com.baidu.uaq.agent.android.customtransmission.APMUploadConfigure;

import java.util.concurrent.ConcurrentHashMap;

public abstract class UploadRegistry {
    public static final KeyData logger = LogHolder.logger;
    public static final ConcurrentHashMap uploadConfigures = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap configureCache = new ConcurrentHashMap<>();

    public static synchronized ConcurrentHashMap getUploadConfigures() {
        return uploadConfigures;
    }

    public static synchronized void addUploadConfigure(APMUploadConfigure apmUploadConfigure) {
        // A state below 1 is treated as shutdown: the configure is dropped and an error is logged.
        if (Agent.current.state < 1) {
            logger.error("Agent has shutdown when add Upload Configure");
            return;
        }
        // A configure whose name is already present replaces the earlier entry.
        uploadConfigures.put(apmUploadConfigure.getUploadName(), apmUploadConfigure);
    }

}
