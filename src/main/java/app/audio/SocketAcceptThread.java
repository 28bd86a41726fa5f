/*
 * Accepts connections on the shared server socket for as long as MicrophoneServer.serverCreated is
 * true, and links each one to the registered MicrophoneStream of the type the client names. For a
 * connection from this process it reads the client type and builds the source stream through
 * createInputStream. It then wires the stream, data input and socket into the MicrophoneStream and
 * starts its pump. Unknown types are closed. Any exception ends the loop and closes every
 * registered stream.
 */
package app.audio;

import android.net.Credentials;
import android.net.LocalSocket;
import android.os.Process;

import com.baidu.speech.utils.LogUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public final class SocketAcceptThread extends Thread {
    /**
     * The first MicrophoneServer created; each new input stream is stored in its inputStream
     * field, replacing the previous one.
     */
    public final MicrophoneServer server;

    public SocketAcceptThread(MicrophoneServer microphoneServer) {
        super("sdk_rd_ms_create");
        this.server = microphoneServer;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        String str = MicrophoneServer.instanceId;
        try {
            StringBuilder sb2 = new StringBuilder("Thread sdk_rd_ms_create start sSocketServerIsCreated: ");
            sb2.append(MicrophoneServer.serverCreated);
            sb2.append(", sServerSocket: ");
            sb2.append(MicrophoneServer.serverSocket);
            LogUtil.b("i", sb2.toString());
            while (MicrophoneServer.serverCreated) {
                // accept blocks, so the flag is checked again afterwards in case it was cleared
                // while waiting.
                LocalSocket accept = MicrophoneServer.serverSocket.accept();
                Credentials peerCredentials = accept.getPeerCredentials();
                StringBuilder sb3 = new StringBuilder("credentials pid: ");
                sb3.append(peerCredentials.getPid());
                sb3.append(" pid:");
                sb3.append(Process.myPid());
                sb3.append(", sSocketServerIsCreated: ");
                sb3.append(MicrophoneServer.serverCreated);
                LogUtil.b("i", sb3.toString());
                if (!MicrophoneServer.serverCreated) {
                    accept.close();
                    break;
                }
                // only connections from this process are served
                if (peerCredentials.getPid() != Process.myPid()) {
                    accept.close();
                } else {
                    // Holding the clients lock keeps this setup from interleaving with the cleanup
                    // below, which takes the same lock.
                    synchronized (MicrophoneServer.clients) {
                        SocketWrap socketWrap = new SocketWrap(accept);
                        // Blocks for up to the socket's 2 s read timeout; a client that sends
                        // nothing in time is read as type 1.
                        int clientType = socketWrap.getClientType();
                        String valueOf = String.valueOf(clientType);
                        MicrophoneStream microphoneStream = (MicrophoneStream) MicrophoneServer.clients.get(valueOf);
                        LogUtil.b("i", "add wrap socket, clientType=" + clientType + ", audioType=" + valueOf + ", proxy=" + microphoneStream);
                        if (microphoneStream != null) {
                            MicrophoneServer microphoneServer = this.server;
                            // Exceptions from building the stream are not caught here, so one
                            // failing source ends the accept loop for every type.
                            microphoneServer.inputStream = MicrophoneServer.createInputStream(microphoneServer, valueOf, microphoneStream.inputFile, microphoneStream.sampleBits, microphoneStream.audioSource, microphoneStream.startPackageIndex, microphoneStream.multi);
                            InputStream modeInputStream = this.server.inputStream;
                            microphoneStream.stream = modeInputStream;
                            microphoneStream.dataIn = new DataInputStream(modeInputStream);
                            microphoneStream.socketWrap = socketWrap;
                            // Started only after all three fields are set, since run reads from
                            // dataIn and writes to socketWrap.
                            microphoneStream.threadExecutor.execute(microphoneStream);
                        } else {
                            accept.close();
                        }
                    }
                }
            }
        } catch (Exception e3) {
            LogUtil.e("i", new StringBuilder("handleException mRemoteOutputStreams.clear e: ").append(e3.getMessage()).toString());
            synchronized (MicrophoneServer.clients) {
                Iterator it = MicrophoneServer.clients.entrySet().iterator();
                while (it.hasNext()) {
                    MicrophoneStream microphoneStream2 = (MicrophoneStream) ((Map.Entry) it.next()).getValue();
                    if (microphoneStream2 != null) {
                        microphoneStream2.closeResources();
                    }
                }
            }
            try {
                // Only the most recently built stream is closed here; if none was built the field
                // is null and the exception is caught.
                this.server.inputStream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
                LogUtil.c("i", e2.getMessage());
            }
        }
        LogUtil.b("i", "Thread sdk_rd_ms_create start end");
    }
}
