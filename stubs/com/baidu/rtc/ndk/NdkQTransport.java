// Stand-in for the RTC SDK's native QUIC signalling transport. No QUIC here: text messages go
// over TCP to host:port, each framed as  u32 length (big-endian) | UTF-8 text.
// Events to the callback: 0 open, 2 closed by the server, 3 failure (code 1 timeout, 2 name
// not resolved, 3 other network error).
package com.baidu.rtc.ndk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class NdkQTransport {
    public interface NativeCallback {
        void onMessage(String message);

        void onEvent(int event, int code, String message);
    }

    private final NativeCallback callback;
    private final boolean tcpNoDelay;
    private final int bufferSize;
    private volatile Socket socket;
    private volatile DataOutputStream out;

    public NdkQTransport(NativeCallback callback, boolean tcpNoDelay, int bufferSize) {
        this.callback = callback;
        this.tcpNoDelay = tcpNoDelay;
        this.bufferSize = bufferSize;
    }

    public static boolean isEnable() {
        return true;
    }

    public void connect(final String host, final int port, String protocol) {
        final Socket s = new Socket();
        socket = s;
        Thread reader = new Thread(() -> {
            try {
                s.setTcpNoDelay(tcpNoDelay);
                if (bufferSize > 0) {
                    s.setReceiveBufferSize(bufferSize);
                    s.setSendBufferSize(bufferSize);
                }
                s.connect(new InetSocketAddress(host, port), 5000);
                out = new DataOutputStream(s.getOutputStream());
                callback.onEvent(0, 0, "open");
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    callback.onMessage(new String(text, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                if (socket == s) {
                    fail(e);
                }
            }
        }, "quic-transport");
        reader.setDaemon(true);
        reader.start();
    }

    private void fail(IOException e) {
        if (e instanceof java.io.EOFException) {
            callback.onEvent(2, 0, "closed");
        } else {
            int code = e instanceof SocketTimeoutException ? 1 : e instanceof UnknownHostException ? 2 : 3;
            callback.onEvent(3, code, e.toString());
        }
    }

    public int send(String message) {
        DataOutputStream o = out;
        if (o == null) {
            return -1;
        }
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        try {
            synchronized (o) {
                o.writeInt(text.length);
                o.write(text);
                o.flush();
            }
            return text.length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The loopback route does not change with the device network; nothing to migrate. */
    public void networkChange(int newState) {
    }

    public void destroy() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
