/*
 * Wraps an accepted LocalSocket: sets a read timeout, decodes the client type the peer sends
 * first, and forwards close, getOutputStream and shutdownOutput to the wrapped socket.
 */
package app.audio;

import android.net.LocalSocket;

import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.io.OutputStream;

public final class SocketWrap extends LocalSocket {
    public final LocalSocket socket;

    public SocketWrap(LocalSocket localSocket) {
        this.socket = localSocket;
        try {
            // The 2000 ms read timeout bounds how long getClientType can wait; if setting it fails
            // the error is only printed.
            localSocket.setSoTimeout(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // reads the 4-byte little-endian client type sent first by the client
    public final int getClientType() {
        byte[] bArr = new byte[4];
        int i = 1;
        try {
            // One read may return fewer than four bytes, and the missing bytes stay zero; end of
            // stream leaves all four zero, giving type 0.
            int read = this.socket.getInputStream().read(bArr, 0, 4);
            byte[] bArr2 = new byte[8];
            for (int i2 = 7; i2 >= 0; i2--) {
                bArr2[i2] = 0;
            }
            int i3 = 0;
            // Copies the four bytes in reverse order into the low end of an eight-byte big-endian
            // array, so bytes 02 00 00 00 become 00 00 00 00 00 00 00 02 and decode to 2.
            for (int i4 = 7; i4 >= 0; i4--) {
                if (i3 < 4) {
                    bArr2[i4] = bArr[i3];
                } else {
                    bArr2[i4] = 0;
                }
                i3++;
            }
            i = (int) ((((long) (bArr2[0] & 255)) << 56) + (((long) (bArr2[1] & 255)) << 48) + (((long) (bArr2[2] & 255)) << 40) + (((long) (bArr2[3] & 255)) << 32) + (((long) (bArr2[4] & 255)) << 24) + (((long) (bArr2[5] & 255)) << 16) + (((long) (bArr2[6] & 255)) << 8) + (bArr2[7] & 255));
            StringBuilder sb = new StringBuilder("getClientType clientType: ");
            sb.append(i);
            sb.append(", len: ");
            sb.append(read);
            LogUtil.b("i", sb.toString());
        } catch (IOException e) {
            // On an IOException, including the timeout, the default type 1 is returned.
            e.printStackTrace();
        }
        return i;
    }

    @Override // android.net.LocalSocket, java.io.Closeable, java.lang.AutoCloseable
    public final synchronized void close() throws IOException {
        this.socket.close();
    }

    @Override // android.net.LocalSocket
    public final OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override // android.net.LocalSocket
    public final void shutdownOutput() throws IOException {
        this.socket.shutdownOutput();
    }
}
