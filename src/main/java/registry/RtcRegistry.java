package registry;

import com.baidu.rtc.service.transport.IRtcTransport;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The signalling transports by id (0 WebSocket, 1 QUIC, 2 KCP) and the optional classes the SDK
 * loads by name.
 */
public class RtcRegistry {
    private static final ConcurrentHashMap<Integer, IRtcTransport.Builder> TRANSPORTS = new ConcurrentHashMap<>();

    public static void registerTransport(int id, IRtcTransport.Builder builder) {
        TRANSPORTS.put(id, builder);
    }

    /** A new transport of the given id, or null when none is registered under it. */
    public static IRtcTransport createTransport(int id) {
        IRtcTransport.Builder builder = TRANSPORTS.get(id);
        return builder == null ? null : builder.build();
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
