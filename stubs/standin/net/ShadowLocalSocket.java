// Robolectric shadow standing in for the host's local (Unix-domain) sockets behind android.net.LocalSocket, whose
// native implementation Robolectric lacks. Sockets stay in this process: connect() finds the server that
// ShadowLocalServerSocket registered under the address name and hands it the other end; the two ends talk through
// in-memory pipes. A read past the SO timeout throws SocketTimeoutException; the peer's credentials are this
// process's pid, uid and gid.
package standin.net;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Unlike Android's LocalSocket, which uses a kernel Unix-domain socket, this shadow links the two
 * ends through 64 KiB in-memory byte queues. The server end is made and queued as soon as connect
 * runs, so the connect itself never waits for an accept.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** The connected ends, by socket. */
    private static final Map<LocalSocket, End> ENDS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private LocalSocket real;

    /** One direction of a connection: a bounded byte queue. */
    static final class Pipe {
        private final byte[] buf = new byte[64 * 1024];
        private int head;
        private int count;
        private boolean writerClosed;
        private boolean readerClosed;

        synchronized int read(byte[] b, int off, int len, int timeoutMs) throws IOException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (count == 0) {
                if (readerClosed) {
                    throw new SocketException("Socket closed");
                }
                if (writerClosed || len == 0) {
                    return writerClosed ? -1 : 0;
                }
                long wait = timeoutMs > 0 ? deadline - System.currentTimeMillis() : 0;
                if (timeoutMs > 0 && wait <= 0) {
                    throw new SocketTimeoutException("Read timed out");
                }
                waitQuietly(wait);
            }
            int n = Math.min(len, count);
            for (int i = 0; i < n; i++) {
                b[off + i] = buf[(head + i) % buf.length];
            }
            head = (head + n) % buf.length;
            count -= n;
            notifyAll();
            return n;
        }

        synchronized void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (readerClosed || writerClosed) {
                    throw new IOException("Broken pipe");
                }
                if (count == buf.length) {
                    waitQuietly(0);
                    continue;
                }
                int n = Math.min(len, buf.length - count);
                for (int i = 0; i < n; i++) {
                    buf[(head + count + i) % buf.length] = b[off + i];
                }
                count += n;
                off += n;
                len -= n;
                notifyAll();
            }
        }

        synchronized void closeWriter() {
            writerClosed = true;
            notifyAll();
        }

        synchronized void closeReader() {
            readerClosed = true;
            notifyAll();
        }

        private void waitQuietly(long millis) throws IOException {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("interrupted");
            }
        }
    }

    /** A socket's end: the pipe it reads and the pipe it writes. */
    static final class End {
        final Pipe in;
        final Pipe out;
        volatile int soTimeout;
        volatile boolean closed;

        End(Pipe in, Pipe out) {
            this.in = in;
            this.out = out;
        }

        void close() {
            closed = true;
            in.closeReader();
            out.closeWriter();
        }
    }

    /** Makes the server's end of a new connection from client, and returns it. */
    static LocalSocket accept(LocalSocket client) {
        Pipe up = new Pipe();
        Pipe down = new Pipe();
        ENDS.put(client, new End(down, up));
        LocalSocket server = new LocalSocket();
        ENDS.put(server, new End(up, down));
        return server;
    }

    private End end() throws IOException {
        End end = ENDS.get(real);
        if (end == null) {
            throw new IOException("not connected");
        }
        return end;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (ENDS.containsKey(real)) {
            throw new IOException("already connected");
        }
        ShadowLocalServerSocket.connect(endpoint.getName(), real);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        connect(endpoint);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        End end = end();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return end.in.read(b, off, len, end.soTimeout);
            }

            @Override
            public void close() {
                end.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        End end = end();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                end.out.write(b, off, len);
            }

            @Override
            public void close() {
                end.close();
            }
        };
    }

    @Implementation
    protected void close() {
        End end = ENDS.get(real);
        if (end != null) {
            end.close();
        }
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        end().in.closeReader();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        end().out.closeWriter();
    }

    @Implementation
    protected void setSoTimeout(int n) throws IOException {
        end().soTimeout = n;
    }

    @Implementation
    protected int getSoTimeout() throws IOException {
        return end().soTimeout;
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        end();
        // The gid is always 0 here, while Android reports the peer's real credentials.
        return new Credentials(Process.myPid(), Process.myUid(), 0);
    }

    @Implementation
    protected boolean isConnected() {
        return ENDS.containsKey(real);
    }

    @Implementation
    protected boolean isClosed() {
        End end = ENDS.get(real);
        return end != null && end.closed;
    }
}
