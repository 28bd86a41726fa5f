package app.speech.event;

import app.ota.OtaManager;

import com.google.crypto.tink.internal.MonitoringClient;
import com.google.crypto.tink.internal.MonitoringUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The keyset handles whose use is monitored, and the logger that records nothing. */
public final class MonitoringRegistry {
    public static final MonitoringClient.Logger helper = MonitoringUtil.DO_NOTHING_LOGGER;
    public static final List<OtaManager> keysets = new CopyOnWriteArrayList<>();

    public static void register(OtaManager keysetHandle) {
        keysets.add(keysetHandle);
    }
}
