// Robolectric shadow standing in for the host's local (Unix-domain) server sockets behind
// android.net.LocalServerSocket, whose native implementation Robolectric lacks: the server registers its name in
// this process, and accept() hands out the ends of the connections ShadowLocalSocket.connect makes to it.
package standin.net;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unlike Android's LocalServerSocket, which binds a kernel socket, this shadow only records its
 * name in a map in this process, so only ShadowLocalSocket connects from this process reach it.
 * Its accept() polls every 50 ms and throws SocketException once the server is closed.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /** Listening servers, by address name. */
    private static final Map<String, ShadowLocalServerSocket> SERVERS = new ConcurrentHashMap<>();

    private final BlockingQueue<LocalSocket> pending = new LinkedBlockingQueue<>();
    private LocalSocketAddress address;
    private volatile boolean closed;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        address = new LocalSocketAddress(name);
        if (SERVERS.putIfAbsent(name, this) != null) {
            throw new IOException("Address already in use: " + name);
        }
    }

    static void connect(String name, LocalSocket client) throws IOException {
        ShadowLocalServerSocket server = SERVERS.get(name);
        if (server == null || server.closed) {
            throw new IOException("Connection refused: " + name);
        }
        server.pending.add(ShadowLocalSocket.accept(client));
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return address;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        try {
            while (!closed) {
                LocalSocket socket = pending.poll(50, TimeUnit.MILLISECONDS);
                if (socket != null) {
                    return socket;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new SocketException("Socket closed");
    }

    @Implementation
    protected void close() {
        closed = true;
        SERVERS.remove(address.getName(), this);
    }
}
