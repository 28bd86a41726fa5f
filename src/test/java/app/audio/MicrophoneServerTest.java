/*
 * Starts the microphone server on Robolectric's `AudioRecord`, fed a 0.3 s test utterance, and
 * checks that it serves each client by the type in the client's first 4 bytes. A wakeup client is
 * closed with no data. An ASR client receives consecutive watermarked packets.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import app.speechutil.SpeechUtils;
import app.support.FallbackHelper;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneServerTest {
    @After
    public void closeServer() throws Exception {
        // The server's registries and flags are static, so they are cleared for the next test.
        MicrophoneServer.instances.clear();
        MicrophoneServer.clients.clear();
        MicrophoneServer.serverCreated = false;
        // A throwaway connection wakes the accepting thread before the server socket is closed.
        LocalSocket wake = new LocalSocket();
        wake.connect(MicrophoneServer.serverSocket.getLocalSocketAddress());
        wake.close();
        MicrophoneServer.serverSocket.close();
        MicrophoneServer.serverSocket = null;
        TestMic.awaitRecorderReleased();
    }

    @Test
    public void servesTheWatermarkedRecordingToTheClientTypeItHas() throws Exception {
        SpeechUtils.feedReflectMethod = "";
        SpeechUtils.aecModelPath = "missing-aec.mdl";
        TestMic.feed(TestMic.utterance(24000, 0.5, 0.5, 0.5));
        // `createServer` returns the local socket address that clients connect to.
        String address = MicrophoneServer.createServer("1", "", 16, 1, 0, false);

        // A wakeup client (type 2): no wakeup stream was made, so the connection is closed unserved.
        LocalSocket wakeup = new LocalSocket();
        wakeup.connect(new LocalSocketAddress(address));
        wakeup.getOutputStream().write(new byte[]{2, 0, 0, 0});
        // With the 300 ms timeout, an open but silent connection makes `read` throw and fails the
        // test; only a closed one returns -1.
        wakeup.setSoTimeout(300);
        assertEquals(-1, wakeup.getInputStream().read());
        wakeup.close();

        // An ASR client (type 1) gets 1024-byte packets of 32 ms; each 256-byte block carries the next number.
        LocalSocket asr = new LocalSocket();
        asr.connect(new LocalSocketAddress(address));
        asr.getOutputStream().write(new byte[]{1, 0, 0, 0});
        DataInputStream in = new DataInputStream(asr.getInputStream());
        byte[] packet = new byte[1024];
        for (int i = 0; i < 3; i++) {
            in.readFully(packet);
            // Packet i starts with tag 4*i because each 1024-byte packet holds four tagged
            // 256-byte blocks.
            assertEquals(4 * i, FallbackHelper.getTagFromPcm(packet));
        }
        asr.close();
    }
}
