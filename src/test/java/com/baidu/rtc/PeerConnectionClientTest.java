/*
 * Drives PeerConnectionClient against MediaPeer, a loopback TCP peer that speaks the MediaLink
 * frame format. The publisher test creates an offer, feeds in a mock answer with the peer's
 * connection info and waits for ICE. It then has the peer push a plain and a deflate-compressed
 * broadcast over the data channel, checks that each becomes a joined user, and checks that close
 * sends BYE. The subscriber test does the same for a receiving connection and sends a video frame
 * carrying an SEI NAL unit. The last two tests call the SEI encoder and SDP munging directly.
 * Calls turns interface callbacks into a queue of name and argument pairs that tests wait on by
 * name.
 */
package com.baidu.rtc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.baidu.rtc.audio.AudioConfig;
import com.baidu.rtc.base.util.TaskExecutor;
import com.baidu.rtc.listener.PeerConnectionEvents;
import com.baidu.rtc.model.Constants;
import com.baidu.rtc.model.DataChannelSignal;
import com.baidu.rtc.model.SeiEncoderCallback;
import com.baidu.rtc.model.SignalChannelModel;
import com.baidu.rtc.model.data.BaiduRtcRoomImp;
import com.baidu.rtc.model.data.RtcFeatureConfig;
import com.baidu.rtc.model.data.SChannelData;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.quavito.EglBase;
import com.quavito.SessionDescription;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.rtc.MediaLink;

/** Publisher and subscriber connections over the WebRTC engine stand-in, against a loopback media peer. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {
    /**
     * The client takes two executors, and both are shut down after each test.
     */
    private final TaskExecutor executor = new TaskExecutor();
    private final TaskExecutor signalExecutor = new TaskExecutor();
    private final Calls events = new Calls();
    private PeerConnectionClient client;
    private MediaPeer server;

    @Before
    public void setUp() throws IOException {
        server = new MediaPeer();
        // The positional arguments include 640x480 at 15 fps, h264, opus, the CBR audio bitrate
        // mode and mono audio. The publisher test later finds CBR in the SDP.
        RtcFeatureConfig config = new RtcFeatureConfig(false, 0, 0, 640, 480, 15, "h264", false, "opus", false, false,
                new BaiduRtcRoomImp(), 1200, 1000, false, false, false, false, false, 0, false, 0,
                RtcParameterSettings.RtcAudioBitrateMode.RTC_AUDIO_BITRATE_CBR,
                RtcParameterSettings.RtcAudioChannel.RTC_AUDIO_MONO, 0, false, false, 0, 0, -1, -1, false, 0, -1,
                false, false, 0);
        config.applySettings(new RtcParameterSettings());
        client = new PeerConnectionClient(executor, signalExecutor);
        client.setFeatureSettings(new RtcParameterSettings(), new AudioConfig());
        // PeerConnectionEvents callbacks go to the events recorder, which tests wait on.
        client.createPeerConnectionClient(RuntimeEnvironment.getApplication(), EglBase.create(null, EglBase.CONFIG_PLAIN),
                config, events.as(PeerConnectionEvents.class));
    }

    @After
    public void tearDown() throws IOException {
        server.socket.close();
        executor.shutdown();
        signalExecutor.shutdown();
    }

    @Test
    public void publisherConnectsCarriesServerBroadcastsAndClosesOnce() throws Exception {
        client.createPeerConnection(JanusConnection.VALUE_100);
        client.createPublisherOffer(JanusConnection.VALUE_100);
        // In onLocalDescription, argument 0 is the SessionDescription, 1 the handle value and 3
        // the JanusConnection.
        Object[] local = events.await("onLocalDescription");
        JanusConnection publisher = (JanusConnection) local[3];
        assertEquals(JanusConnection.VALUE_100, local[1]);
        Calls room = new Calls();
        // The room recorder collects DataChannelSignal callbacks such as onUserJoinedRoom.
        publisher.addDataChannelListener(new DataChannelSignal(room.as(DataChannelSignal.Callback.class),
                new SChannelData.RoomInfo(), null));

        // The offer's SDP text is read from the session description's end field.
        publisher.parsePublisherOffer(((SessionDescription) local[0]).end);
        // Handle 11 and MediaPeer's address stand in for the server's answer. ICE is then expected
        // to report 11, and the peer to receive a HELLO.
        client.publisherMockSetAnswer(BigInteger.valueOf(11), server.info());
        assertEquals(BigInteger.valueOf(11), events.await("onIceConnected")[0]);
        // The HELLO body starts with the ufrag given in info().
        assertTrue(server.hellos.poll(5, SECONDS).startsWith("srvUfrag:"));
        assertSame(publisher, client.getJanusConnection(BigInteger.valueOf(11)));
        // the CBR setting reaches the answer's opus parameters
        assertTrue(publisher.peerConnection.mer().end.contains("cbr=1"));

        // A plain broadcast that announces publisher 7.
        server.data("BRTC_CLIENT_BROADCAST_EVENT", new JSONObject().put("type", "BRTC_SERVER_BROADCAST_EVENT")
                .put("data", publishers(7)).toString());
        // Publisher 8's JSON is deflated into a 512-byte buffer and trimmed to the count deflate
        // returns. The input must compress below 512 bytes for one deflate call to finish it.
        Deflater deflater = new Deflater();
        deflater.setInput(publishers(8).toString().getBytes(UTF_8));
        deflater.finish();
        byte[] zipped = new byte[512];
        zipped = Arrays.copyOf(zipped, deflater.deflate(zipped));
        server.data("BRTC_CLIENT_BROADCAST_EVENT", new JSONObject().put("type", "BRTC_SERVER_BROADCAST_EVENT")
                .put("compressed", true).put("data", Base64.encodeToString(zipped, Base64.NO_WRAP)).toString());
        // Both broadcasts must produce a joined user, in the order sent: 7, then 8.
        assertEquals(7L, ((Constants.RtcRoomUserInfo) room.await("onUserJoinedRoom")[0]).userId);
        assertEquals(8L, ((Constants.RtcRoomUserInfo) room.await("onUserJoinedRoom")[0]).userId);

        // A single close sends BYE, clears peerConnection, makes dispose return null and
        // unregisters handle 11.
        client.close();
        events.await("onPeerConnectionClosed");
        assertEquals("BYE", server.hellos.poll(5, SECONDS));
        assertNull(publisher.peerConnection);
        assertNull(publisher.dispose());
        assertNull(client.getJanusConnection(BigInteger.valueOf(11)));
    }

    @Test
    public void subscriberReceivesRemoteUserStreamsAndSei() throws Exception {
        // After removeConnectionHandle with VALUE_200, a local description arrives for the
        // subscriber.
        client.removeConnectionHandle(JanusConnection.VALUE_200);
        Object[] local = events.await("onLocalDescription");
        JanusConnection subscriber = (JanusConnection) local[3];
        // The offer is parsed into stream entries. Indexes 0 and 1 end up under mids "0" and "1"
        // in remoteSsrcs.
        ArrayList<SignalChannelModel.StreamInfo> streams = SignalChannelModel.parseStreamInfo(
                subscriber.parseSubscriberOfferAnswer(((SessionDescription) local[0]).end));
        // the remote user's audio and video
        streams.get(0).ssrc = 1111;
        streams.get(1).ssrc = 2222;
        // Handle 22 with the peer's address. ICE is expected to report 22.
        client.subscriberMockOfferAnswer(BigInteger.valueOf(22), streams, server.info());
        assertEquals(BigInteger.valueOf(22), events.await("onIceConnected")[0]);
        assertEquals("1111", subscriber.remoteSsrcs.get("0"));
        assertEquals("2222", subscriber.remoteSsrcs.get("1"));
        BlockingQueue<Integer> widths = new LinkedBlockingQueue<>();
        // The sink records the width of each frame on the track for mid 1.
        subscriber.remoteVideoTracks.get("1").addSink(frame -> widths.add(frame.getBuffer().getWidth()));

        // The queued payload is written into the 64-byte buffer, and onEncodePacket returns the
        // total length, whose first four bytes are the start code.
        SeiEncoderCallback encoder = new SeiEncoderCallback();
        encoder.addSei("speaking".getBytes(UTF_8), 1);
        ByteBuffer packet = ByteBuffer.allocate(64);
        int length = encoder.onEncodePacket(packet, "H264", 1);
        // the SEI NAL unit without its start code, as the media link carries it
        server.video("1", Arrays.copyOfRange(packet.array(), 4, length));
        assertEquals("speaking", new String((byte[]) events.await("onRecvSEI")[0], UTF_8));
        // MediaPeer.video sends 16x16 frames, so the sink sees width 16.
        assertEquals(Integer.valueOf(16), widths.poll(5, SECONDS));
    }

    @Test
    public void h265SeiOfOverAThousandBytesIsWrittenWhole() {
        SeiEncoderCallback encoder = new SeiEncoderCallback();
        // An 1100-byte payload in a 2048-byte buffer must come back at full length after the
        // 4-byte start code is removed.
        encoder.addSei(new byte[1100], 1);
        ByteBuffer packet = ByteBuffer.allocate(2048);
        int length = encoder.onEncodePacket(packet, "H265", 1);
        assertEquals(1100, SeiEncoderCallback.extractH265Sei(Arrays.copyOfRange(packet.array(), 4, length)).length);
    }

    @Test
    public void opusFmtpAfterFeedbackLinesIsExtendedNotRepeated() {
        SdpUtils.SdpOptions options = new SdpUtils.SdpOptions();
        options.cbr = true;
        // An rtcp-fb line sits between the rtpmap and fmtp lines, the layout this test guards.
        String sdp = SdpUtils.mungeSdp("", "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtcp-fb:111 transport-cc\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n", options);
        // split with -1 keeps trailing pieces, so the number of pieces minus one counts the
        // occurrences, and there must be exactly one.
        assertEquals(1, sdp.split("a=fmtp:111 ", -1).length - 1);
        assertTrue(sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1;cbr=1;"));
    }

    private static JSONObject publishers(long userId) throws Exception {
        // A publishers event for one user, with one video stream at mid 1.
        return new JSONObject("{\"event\":\"publishers\",\"publishers\":[{\"userId\":" + userId
                + ",\"display\":\"dh\",\"streams\":[{\"mid\":\"1\",\"type\":\"video\"}]}]}");
    }

    /** Records the calls made on an interface and lets the test wait for one by name. */
    static class Calls implements InvocationHandler {
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods are answered here and never recorded, so proxies can be compared by
            // identity, hashed and printed as "calls".
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "calls";
            }
            // Every other call is queued with its name and arguments and returns null, so only
            // void methods or methods returning a reference can go through these proxies.
            calls.add(new Object[]{method.getName(), args});
            return null;
        }

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        Object[] await(String name) throws InterruptedException {
            // Calls with other names are thrown away while waiting, so a later await for one of
            // them fails. Each poll waits up to ten seconds.
            for (Object[] call; (call = calls.poll(10, SECONDS)) != null; ) {
                if (call[0].equals(name)) {
                    return (Object[]) call[1];
                }
            }
            throw new AssertionError("no " + name);
        }
    }

    /**
     * The server's end of the engine stand-in's media link (wire format at the top of
     * stubs/com/quavito/PeerConnection.java): answers HELLO, records it and BYE, sends DATA and VIDEO.
     */
    static class MediaPeer {
        /**
         * Backlog 1 on loopback, at a port the system picks.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> hellos = new LinkedBlockingQueue<>();
        /**
         * Set on the accept thread and read by send, and null until the client has connected.
         */
        private volatile DataOutputStream out;

        MediaPeer() throws IOException {
            Thread thread = new Thread(() -> {
                // Accepts one link, then reads frames made of a type byte, an int length and a
                // body, until the stream ends. A HELLO is echoed back with the same body; HELLO
                // bodies and BYE are recorded. An IOException ends the thread quietly.
                try (Socket link = socket.accept()) {
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    out = new DataOutputStream(link.getOutputStream());
                    for (int type; (type = in.read()) >= 0; ) {
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        if (type == MediaLink.HELLO) {
                            send(MediaLink.HELLO, body);
                        }
                        if (type == MediaLink.HELLO || type == MediaLink.BYE) {
                            hellos.add(type == MediaLink.HELLO ? new String(body, UTF_8) : "BYE");
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so a peer that is never connected does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        SignalChannelModel.ConnectionInfo info() {
            SignalChannelModel.ConnectionInfo info = new SignalChannelModel.ConnectionInfo();
            info.serverIp = "127.0.0.1";
            info.serverPort = socket.getLocalPort();
            // The same ufrag the publisher test expects at the start of the HELLO.
            info.iceUfrag = "srvUfrag";
            info.setup = "passive";
            info.fingerprint = "sha-256 AA:BB:CC";
            return info;
        }

        /**
         * Synchronized so the HELLO echo from the reader thread and the test's own sends do not
         * interleave their frames.
         */
        synchronized void send(int type, byte[] body) throws IOException {
            MediaLink.writeFrame(out, type, body);
        }

        void data(String label, String text) throws IOException {
            send(MediaLink.DATA, MediaLink.dataBody(label, true, ByteBuffer.wrap(text.getBytes(UTF_8))));
        }

        /** A black 16x16 frame with its SEI NAL unit. */
        void video(String mid, byte[] sei) throws IOException {
            // The timestamp comes from System.nanoTime.
            send(MediaLink.VIDEO, MediaLink.videoBody(mid, System.nanoTime(), 16, 16, sei));
        }
    }
}
