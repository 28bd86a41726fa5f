/*
 * Opens QuicTransport and KcpTransport through IRtcTransport against loopback sockets that the
 * test controls. QUIC traffic is read from a TCP ServerSocket as a 4-byte big-endian length
 * followed by UTF-8 text, and KCP traffic as one JSON text per UDP datagram. open() records every
 * onMessage and onEvent as a string in one queue, and next() takes them in order. The tests check
 * the open event, that rtcUrlInfo built from the URL query goes only into the first message, that
 * replies are delivered, and which events closed ports give.
 */
package com.baidu.rtc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.rtc.service.transport.IRtcTransport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QUIC and KCP signalling transports over their native stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NativeTransportsTest {
    /**
     * Entries are "message <text>" or "<what> <code> <reason>", for example "0 0 open".
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * create must run before connect. The transport is returned so the test can send on it and
     * destroy it.
     */
    private IRtcTransport open(IRtcTransport transport, String url) {
        IRtcTransport.Config config = new IRtcTransport.Config();
        config.url = url;
        transport.create(new IRtcTransport.Callback() {
            public void onMessage(String message) { events.add("message " + message); }
            public void onEvent(int what, long code, String reason) { events.add(what + " " + code + " " + reason); }
        }, config);
        transport.connect();
        return transport;
    }

    private String next() throws InterruptedException {
        // Returns null after 10 s, so a missing event fails the assertion instead of hanging the
        // test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void quicSendsRtcUrlInfoWithTheFirstMessageOnly() throws Exception {
        // Port 0 picks a free port, and the backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IRtcTransport quic = open(new QuicTransport(), "quic://127.0.0.1:" + server.getLocalPort() + "/?appid=a&uid=7");
            try (Socket peer = server.accept()) {
                assertEquals("0 0 open", next());
                quic.send("{\"brtc\":\"brtc_join\"}");
                quic.send("{\"brtc\":\"keepalive\"}");
                DataInputStream in = new DataInputStream(peer.getInputStream());
                JSONObject first = new JSONObject(read(in));
                assertEquals("7", first.getJSONObject("rtcUrlInfo").getString("uid"));
                // Only the first of the two messages carries rtcUrlInfo, whose uid "7" comes from
                // the URL query.
                assertFalse(new JSONObject(read(in)).has("rtcUrlInfo"));

                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                byte[] reply = "{\"brtc\":\"ack\"}".getBytes(StandardCharsets.UTF_8);
                // The reply uses the same framing as the reads, because DataOutputStream.writeInt
                // writes 4 big-endian bytes.
                out.writeInt(reply.length);
                out.write(reply);
                assertEquals("message {\"brtc\":\"ack\"}", next());
            } finally {
                // In finally, so the transport is destroyed even when an assertion fails.
                quic.destroy();
            }
        }
    }

    /**
     * Reads one frame. readFully blocks until every byte of the stated length has arrived.
     */
    private static String read(DataInputStream in) throws Exception {
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    @Test
    public void kcpReachesTheUrlHostAndAddsRtcUrlInfo() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With a timeout, receive throws after 10 s instead of blocking the test forever.
            server.setSoTimeout(10000);
            IRtcTransport kcp = open(new KcpTransport(), "udp://127.0.0.1:" + server.getLocalPort() + "/?appid=a&uid=7");
            try {
                assertEquals("0 0 open", next());
                kcp.send("{\"brtc\":\"brtc_join\"}");
                // A datagram longer than 2048 bytes would be cut short, which would break the JSON
                // parse.
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                server.receive(packet);
                JSONObject first = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                assertEquals("a", first.getJSONObject("rtcUrlInfo").getString("appid"));

                byte[] reply = "{\"brtc\":\"ack\"}".getBytes(StandardCharsets.UTF_8);
                // The reply goes to the address the transport sent from, so it arrives on the
                // transport's own socket.
                server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                assertEquals("message {\"brtc\":\"ack\"}", next());
            } finally {
                kcp.destroy();
            }
        }
    }

    @Test
    public void nativeFailuresReachTheCallbackByName() throws Exception {
        int closedPort;
        // Binding and then closing a socket leaves a port that nothing listens on.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        IRtcTransport quic = open(new QuicTransport(), "quic://127.0.0.1:" + closedPort);
        // QUIC gives no open event here; the failure itself is the first event.
        assertEquals("3 3 NetworkErrorException", next());
        quic.destroy();

        // For KCP the unreachable port shows on the poll after the first send.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        IRtcTransport kcp = open(new KcpTransport(), "udp://127.0.0.1:" + closedPort);
        // UDP has no handshake, so KCP reports open even though no socket is bound to the port.
        assertEquals("0 0 open", next());
        kcp.send("{}");
        assertEquals("3 3 NetworkErrorException", next());
    }
}
