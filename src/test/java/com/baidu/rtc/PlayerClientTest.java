/*
 * Drives the player's PeerConnectionClient through one receive-only session against a local
 * MediaPeer. The client is pointed at the peer's loopback port, then a peer and an offer are
 * started and the offer is answered. The test waits for rendering, stats and ICE, pushes one video
 * payload, and finally stops the peer and releases the client. Each step waits for its callback by
 * name through the shared Calls recorder, which returns that callback's arguments. The offer must
 * exist before the answer is built from it, and stopping comes before release.
 */
package com.baidu.rtc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.rtc.player.PeerSession;
import com.quavito.EglBase;
import com.quavito.SessionDescription;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pull-stream player's receive-only connection over the engine stand-in, against a loopback media peer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerClientTest {
    @Test
    public void offerRemoteDescriptionStreamAndStop() throws Exception {
        PeerConnectionClientTest.MediaPeer server = new PeerConnectionClientTest.MediaPeer();
        PeerConnectionClientTest.Calls events = new PeerConnectionClientTest.Calls();
        com.baidu.rtc.player.PeerConnectionClient player = com.baidu.rtc.player.PeerConnectionClient.create();
        player.setHost("127.0.0.1");
        player.setPort(server.socket.getLocalPort());
        player.initialize(RuntimeEnvironment.getApplication(), EglBase.create(null, EglBase.CONFIG_PLAIN),
                events.as(com.baidu.rtc.player.PeerConnectionClient.PeerConnectionEvents.class));
        BigInteger id = BigInteger.valueOf(5);
        // The same id is used for start, offer, remote description and stop, and the test checks
        // that it comes back in the local description, stats and close events.
        player.startPeerAsync(null, id);
        player.startOfferAsync(id, false);

        Object[] local = events.await("onLocalDescription");
        String offer = ((SessionDescription) local[0]).end;
        assertEquals(id, local[1]);
        // Both media sections are present, and no sendrecv attribute appears, so nothing is
        // offered for sending.
        assertTrue(offer.contains("m=audio") && offer.contains("m=video") && !offer.contains("sendrecv"));

        // the server answers sending both; the player takes it as send-only
        String answer = offer.replace("recvonly", "sendrecv").replaceAll("a=ice-ufrag:\\S+", "a=ice-ufrag:srvUfrag");
        player.setRemoteDescriptionAsync(id, new SessionDescription(SessionDescription.Type.ANSWER, answer));
        PeerSession session = (PeerSession) events.await("onRemoteRender")[0];
        // After the sendrecv answer is applied, the description read back from the session's peer
        // connection still has no sendrecv.
        assertFalse(session.peerConnection.mer().end.contains("sendrecv"));
        // The peer id is the third argument of onRemoteStreamStats.
        assertEquals(id, events.await("onRemoteStreamStats")[2]);
        events.await("onIceConnected");
        // The server's hello starts with the ufrag that was put into the answer, which shows the
        // answer's ICE credentials were used.
        assertTrue(server.hellos.poll(5, SECONDS).startsWith("srvUfrag:"));

        server.video("1", new byte[]{6, 5, 1, 'x'});
        // The payload reaches onSEIRecv, and its byte at index 3 is the 'x' that was sent.
        assertEquals('x', ((ByteBuffer) events.await("onSEIRecv")[0]).get(3));

        player.stopPeerAsync(id);
        assertEquals(id, events.await("onPeerClosed")[0]);
        // Stopping the peer sends "BYE" to the server before the client is released.
        assertEquals("BYE", server.hellos.poll(5, SECONDS));
        player.release();
        events.await("onPeerConnectionClosed");
        server.socket.close();
    }
}
