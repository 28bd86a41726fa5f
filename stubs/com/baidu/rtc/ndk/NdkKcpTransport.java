// Stand-in for the RTC SDK's native KCP signalling transport. No KCP here: each text message is
// one UDP datagram (UTF-8) to host:port; poll() delivers the datagrams that arrived. The KCP
// tuning values are kept as given (they mean nothing to plain datagrams).
// Events to the callback: 0 open, 3 failure (code 2 name not resolved, 3 network error).
package com.baidu.rtc.ndk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;

public class NdkKcpTransport {
    public interface NativeCallback {
        void onEvent(int type, int what, String data);

        void onMessage(String message);
    }

    private final NativeCallback callback;
    private final Object[] kcpSettings;
    private final ByteBuffer receiveBuffer = ByteBuffer.allocate(65536);
    private DatagramChannel channel;

    public NdkKcpTransport(NativeCallback callback, Object kcpConfig, Object kcpOptions, Object kcpParams,
                           Object kcpExtras) {
        this.callback = callback;
        this.kcpSettings = new Object[]{kcpConfig, kcpOptions, kcpParams, kcpExtras};
    }

    public synchronized void connect(String host, int port, String protocol) {
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            if (address.isUnresolved()) {
                callback.onEvent(3, 2, "cannot resolve " + host);
                return;
            }
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            channel.connect(address);
            callback.onEvent(0, 0, "open");
        } catch (IOException | IllegalArgumentException e) {
            callback.onEvent(3, 3, e.toString());
        }
    }

    public synchronized int send(String message) {
        if (channel == null) {
            return -1;
        }
        try {
            return channel.write(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            callback.onEvent(3, 3, e.toString());
            return -1;
        }
    }

    public synchronized void poll() {
        if (channel == null) {
            return;
        }
        try {
            while (true) {
                receiveBuffer.clear();
                if (channel.receive(receiveBuffer) == null) {
                    return;
                }
                receiveBuffer.flip();
                callback.onMessage(StandardCharsets.UTF_8.decode(receiveBuffer).toString());
            }
        } catch (IOException e) {
            callback.onEvent(3, 3, e.toString());
        }
    }

    /** The loopback route does not change with the device network; nothing to re-bind. */
    public void networkChange(int newType) {
    }

    public synchronized void destroy() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
            channel = null;
        }
    }
}
