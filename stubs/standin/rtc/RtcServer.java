// Stand-in for the RTC cloud: the signalling server BaiduRtcRoomImp's hosts name (reached through -Drtc.signal.host,
// ws://host:port/janus, quic://host:port, udp://host:port) and the media server it hands out in the join answer, all on
// loopback. Signalling: a small WebSocket server, on the same TCP port the u32-length-framed text of the QUIC transport
// stand-in (NdkQTransport) and on that UDP port the datagrams of the KCP one (NdkKcpTransport), answering brtc_join for
// the rooms the digital-human cloud stand-in opened (the URL's appid, uid and token must be the room's; those two
// transports carry the URL's query in the join's rtcUrlInfo) with a handle, ICE ufrag and DTLS role per participant and
// the media server's address.
// Media: the server end of the WebRTC engine stand-in's media link (wire format at the top of
// stubs/com/quavito/PeerConnection.java). In each room the digital human is the anchor user: announced on the
// publisher link's data channel ("publishers"), it streams black video frames to the mid a subscriber switches to
// (update_streams), each frame carrying its speaking state as SEI ({"type":10, data{s_dh, a_id, q_id, ...}}). It greets
// the user once subscribed, prompts again after a silence, each reply lasting as long as its text takes to say at the
// given pace; an interrupt the cloud stand-in receives for the reply being said ends it at once.
package standin.rtc;

import static standin.rtc.MediaLink.BYE;
import static standin.rtc.MediaLink.DATA;
import static standin.rtc.MediaLink.HELLO;
import static standin.rtc.MediaLink.VIDEO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.dhcloud.DigitalHumanCloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class RtcServer {
    /** 15 frames a second; replies and silences are counted in frames, not read from a clock. */
    private static final int FRAME_MS = 66;
    private static final int WIDTH = 360;
    private static final int HEIGHT = 640;
    private static final String BROADCAST_LABEL = "BRTC_CLIENT_BROADCAST_EVENT";

    private final DigitalHumanCloud cloud;
    private final int msPerChar;
    private final ServerSocket signalling;
    private final DatagramSocket datagrams;
    private final ServerSocket media;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "rtc-clock"));
    private final Map<String, Anchor> anchors = new ConcurrentHashMap<>();
    /** The participant each server ICE ufrag was handed to. */
    private final Map<String, Participant> participants = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    private RtcServer(int port, DigitalHumanCloud cloud, int msPerChar) throws IOException {
        this.cloud = cloud;
        this.msPerChar = msPerChar;
        signalling = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        datagrams = new DatagramSocket(signalling.getLocalPort(), InetAddress.getLoopbackAddress());
        media = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        cloud.listeners.add(new DigitalHumanCloud.Listener() {
            @Override
            public void onInterrupt(DigitalHumanCloud.Room room, long questionId, long answerId) {
                Anchor anchor = anchors.get(room.name);
                if (anchor != null) anchor.interrupt(answerId);
            }

            @Override
            public void onQuit(DigitalHumanCloud.Room room) {
                Anchor anchor = anchors.remove(room.name);
                if (anchor != null) anchor.stop();
            }
        });
        daemon(() -> accept(signalling, this::signal), "rtc-signalling").start();
        daemon(this::datagrams, "rtc-udp-signalling").start();
        daemon(() -> accept(media, this::link), "rtc-media").start();
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free port; TCP and UDP) for signalling and on a free loopback port for
     * media. The digital human speaks msPerChar milliseconds per character of its replies.
     */
    public static RtcServer start(int port, DigitalHumanCloud cloud, int msPerChar) throws IOException {
        return new RtcServer(port, cloud, msPerChar);
    }

    public int port() {
        return signalling.getLocalPort();
    }

    public void stop() {
        close(signalling);
        datagrams.close();
        close(media);
        clock.shutdownNow();
    }

    private interface Handler {
        void handle(Socket socket) throws IOException, JSONException;
    }

    /** Sends one signalling message back to the client, in its transport's form. */
    private interface Reply {
        void send(String text) throws IOException;
    }

    private static void accept(ServerSocket server, Handler handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> {
                    try (Socket s = socket) {
                        handler.handle(s);
                    } catch (IOException | JSONException ignored) {
                        // the peer went away or sent something unreadable: its connection ends
                    }
                }, "rtc-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- signalling: WebSocket (RFC 6455, text frames), QUIC stand-in (u32 length | UTF-8), KCP stand-in (UDP) ----

    private void signal(Socket socket) throws IOException, JSONException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        in.mark(1);
        if (in.read() != 'G') { // no HTTP request line: the QUIC transport stand-in's length-framed text
            in.reset();
            framed(new DataInputStream(in), new DataOutputStream(out));
            return;
        }
        in.reset();
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        URI uri = URI.create(request.length > 1 ? request[1] : "/");
        String key = headers.get("sec-websocket-key");
        if (key == null || !uri.getPath().equals("/janus")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String accept = Base64.getEncoder().encodeToString(sha1(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n"
                + (headers.containsKey("sec-websocket-protocol")
                ? "Sec-WebSocket-Protocol: " + headers.get("sec-websocket-protocol") + "\r\n" : "")
                + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Map<String, String> query = DigitalHumanCloud.form(uri.getRawQuery());
        Session session = null;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataInputStream frames = new DataInputStream(in);
        try {
            while (true) {
                int head = frames.read();
                if (head < 0) break;
                int second = frames.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) length = frames.readUnsignedShort();
                else if (length == 127) length = frames.readLong();
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) frames.readFully(mask);
                byte[] payload = new byte[(int) length];
                frames.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = head & 0x0F;
                if (opcode == 8) {
                    sendFrame(out, 8, payload);
                    break;
                } else if (opcode == 9) {
                    sendFrame(out, 10, payload);
                } else if (opcode == 0 || opcode == 1) {
                    message.write(payload);
                    if ((head & 0x80) != 0) {
                        session = receive(query, message.toString(StandardCharsets.UTF_8.name()), session,
                                reply -> sendText(out, reply));
                        message.reset();
                    }
                }
            }
        } finally {
            if (session != null) session.leave();
        }
    }

    /** Length-framed text both ways; the client's session leaves when its connection ends. */
    private void framed(DataInputStream in, DataOutputStream out) throws IOException, JSONException {
        Session session = null;
        try {
            while (true) {
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                session = receive(null, new String(text, StandardCharsets.UTF_8), session, reply -> {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                });
            }
        } finally {
            if (session != null) session.leave();
        }
    }

    /**
     * The KCP transport stand-in's datagrams, one message each; the answer goes to the address the join came from. With
     * no connection to end, such a session does not leave (its participants stay known until the server stops).
     */
    private void datagrams() {
        byte[] buffer = new byte[65536];
        while (!datagrams.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                datagrams.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                receive(null, text, null, reply -> {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    datagrams.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                });
            } catch (IOException | JSONException ignored) {
                // the socket closed (the loop ends), or a datagram that is no message
            }
        }
    }

    /**
     * One signalling message: a brtc_join from a client not yet joined is answered. The query is the signalling URL's,
     * or null where the transport sends it as the join's rtcUrlInfo. The client's session, or null.
     */
    private Session receive(Map<String, String> query, String text, Session session, Reply reply)
            throws IOException, JSONException {
        JSONObject msg = new JSONObject(text);
        if (!"brtc_join".equals(msg.optString("brtc")) || session != null) return session;
        if (query == null) {
            JSONObject urlInfo = msg.getJSONObject("rtcUrlInfo");
            query = new HashMap<>();
            for (Iterator<String> keys = urlInfo.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.put(key, urlInfo.getString(key));
            }
        }
        return join(query, msg, reply);
    }

    /** Checks the join against the room the cloud opened and answers it; the session, or null when refused. */
    private Session join(Map<String, String> query, JSONObject msg, Reply out) throws IOException, JSONException {
        String transaction = msg.optString("transaction");
        String roomName = query.get("roomname");
        DigitalHumanCloud.Room room = roomName == null ? null : cloud.room(roomName);
        String refusal = room == null ? "room not found"
                : !room.appId.equals(query.get("appid")) ? "appid mismatch"
                : !String.valueOf(room.chatUid).equals(query.get("uid")) ? "uid not in room"
                : !room.chatToken.equals(query.get("token")) ? "invalid token" : null;
        if (refusal != null) {
            int code = room == null ? 404 : refusal.equals("appid mismatch") ? 400 : 401;
            System.out.println("[rtc] join " + roomName + " uid " + query.get("uid") + " refused: " + refusal);
            out.send(new JSONObject().put("brtc", "error").put("transaction", transaction)
                    .put("error", new JSONObject().put("code", code).put("reason", refusal)).toString());
            return null;
        }
        Anchor anchor = anchors.computeIfAbsent(room.name, name -> new Anchor(room));
        Session session = new Session(anchor, room.chatUid);
        JSONArray answer = new JSONArray();
        JSONArray asked = msg.getJSONObject("body").optJSONArray("participants");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject client = asked.getJSONObject(i);
            Participant p = new Participant(session, "publisher".equals(client.optString("ptype")), ids.incrementAndGet(),
                    UUID.randomUUID().toString().substring(0, 8));
            participants.put(p.ufrag, p);
            answer.put(new JSONObject().put("handleId", p.handle).put("ptype", client.optString("ptype"))
                    .put("sdpInfo", new JSONObject().put("serverIceUfrag", p.ufrag)
                            .put("serverIcePwd", UUID.randomUUID().toString().replace("-", ""))
                            .put("serverDtlsHashing", "sha-256")
                            .put("serverDtlsFingerprint", fingerprint(p.ufrag))
                            // the client's role is actpass in its offer: the server takes the passive side
                            .put("serverDtlsRole", "passive")));
        }
        System.out.println("[rtc] room " + room.name + ": user " + room.chatUid + " joined, " + answer.length()
                + " participant(s)");
        out.send(new JSONObject().put("brtc", "success").put("transaction", transaction)
                .put("data", new JSONObject().put("roomId", anchor.roomId).put("participants", answer)
                        .put("mediaserver", new JSONObject().put("ip", media.getInetAddress().getHostAddress())
                                .put("port", media.getLocalPort()))).toString());
        return session;
    }

    private static void sendText(OutputStream out, String text) throws IOException {
        sendFrame(out, 1, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xFF);
            } else {
                out.write(127);
                out.write(ByteBuffer.allocate(8).putLong(payload.length).array());
            }
            out.write(payload);
            out.flush();
        }
    }

    // ---- media: the engine stand-in's link, one TCP socket per peer connection ----

    private void link(Socket socket) throws IOException, JSONException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        Link link = new Link(new DataOutputStream(socket.getOutputStream()));
        if (in.read() != HELLO) return;
        byte[] hello = new byte[in.readInt()];
        in.readFully(hello);
        // "<server ufrag>:<client ufrag>": an unknown server ufrag gets no answer (the client's ICE fails)
        Participant p = participants.get(new String(hello, StandardCharsets.UTF_8).split(":")[0]);
        if (p == null) return;
        link.send(HELLO, hello);
        Anchor anchor = p.session.anchor;
        if (p.publisher) {
            JSONArray streams = new JSONArray()
                    .put(new JSONObject().put("mid", "0").put("type", "audio").put("connected", true))
                    .put(new JSONObject().put("mid", "1").put("type", "video").put("connected", true));
            link.data(BROADCAST_LABEL, new JSONObject().put("type", "BRTC_SERVER_BROADCAST_EVENT").put("data",
                    new JSONObject().put("event", "publishers").put("publishers", new JSONArray().put(new JSONObject()
                            .put("userId", anchor.room.anchorUid).put("display", anchor.room.agentId)
                            .put("publish_mode", "av").put("streams", streams)))).toString());
        }
        try {
            for (int type; (type = in.read()) >= 0 && type != BYE; ) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (type == DATA) {
                    ByteBuffer frame = ByteBuffer.wrap(body);
                    byte[] label = new byte[frame.getShort() & 0xFFFF];
                    frame.get(label);
                    frame.get();
                    byte[] text = new byte[frame.remaining()];
                    frame.get(text);
                    request(p, link, new String(label, StandardCharsets.UTF_8), new String(text, StandardCharsets.UTF_8));
                }
            }
        } finally {
            anchor.viewers.remove(link);
        }
    }

    /** update_streams: a "switch" of a local mid to the anchor's video starts the anchor's frames on that mid. */
    private void request(Participant p, Link link, String label, String text) throws IOException, JSONException {
        JSONObject msg = new JSONObject(text);
        JSONObject data = msg.optJSONObject("data");
        if (!"BRTC_CLIENT_SIGNAL".equals(msg.optString("type")) || data == null
                || !"update_streams".equals(data.optString("request"))) {
            return;
        }
        Anchor anchor = p.session.anchor;
        JSONArray results = new JSONArray();
        JSONArray feeds = data.optJSONArray("feeds");
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            JSONArray streams = feeds.getJSONObject(i).optJSONArray("streams");
            for (int j = 0; streams != null && j < streams.length(); j++) {
                JSONObject s = streams.getJSONObject(j);
                boolean known = s.optLong("feed_id") == anchor.room.anchorUid;
                if (known && "video".equals(s.optString("type"))) {
                    link.videoMid = s.optString("mid");
                    anchor.watch(link);
                }
                results.put(new JSONObject().put("mid", s.optString("mid")).put("action", s.optString("action"))
                        .put("success", known));
            }
        }
        link.data(label, new JSONObject().put("type", "BRTC_CLIENT_SIGNAL").put("data", new JSONObject()
                .put("type", "update_streams").put("transaction", data.optString("transaction"))
                .put("handleId", p.handle).put("streams", results)).toString());
    }

    /** The digital human of one room: its frames, its replies and the state its SEI carries. */
    private final class Anchor {
        final DigitalHumanCloud.Room room;
        final long roomId = ids.incrementAndGet();
        final List<Link> viewers = new CopyOnWriteArrayList<>();
        final ScheduledFuture<?> frames;
        private final String greeting;
        private int nextId;
        private int promptsLeft = 1;
        /** Frames until the next reply starts; -1: none planned. */
        private int waitFrames = -1;
        private String text;
        private int answerId = -1;
        private int spokenFrames;
        private int reason = -1;

        Anchor(DigitalHumanCloud.Room room) {
            this.room = room;
            greeting = "你好，我是" + room.agentId + "，很高兴见到你，有什么想聊的吗？";
            frames = clock.scheduleAtFixedRate(this::frame, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        }

        /** A viewer of the anchor's video; the first one is greeted a moment later. */
        synchronized void watch(Link link) {
            viewers.add(link);
            System.out.println("[rtc] room " + room.name + ": the anchor's video goes to mid " + link.videoMid);
            if (nextId == 0 && waitFrames < 0) waitFrames = framesFor(10);
        }

        synchronized void interrupt(long id) {
            if (text != null && id == answerId) finish(1);
        }

        void stop() {
            frames.cancel(false);
        }

        private int framesFor(int characters) {
            return Math.max(1, characters * msPerChar / FRAME_MS);
        }

        private synchronized byte[] tick() throws JSONException {
            if (text == null && waitFrames >= 0 && waitFrames-- == 0) {
                text = nextId == 0 ? greeting : "你还在吗？想到什么随时问我。";
                answerId = ++nextId;
                spokenFrames = 0;
                reason = -1;
                System.out.println("[rtc] room " + room.name + ": reply " + answerId + " starts: " + text);
            } else if (text != null && ++spokenFrames >= framesFor(text.length())) {
                finish(0);
            }
            JSONObject state = new JSONObject();
            if (text != null) {
                int said = Math.min(text.length(), spokenFrames * FRAME_MS / msPerChar);
                state.put("s_dh", 3).put("a_id", answerId).put("q_id", answerId)
                        .put("caption", text.substring(0, said)).put("reply_time", spokenFrames * FRAME_MS);
            } else {
                state.put("s_dh", 1);
                if (answerId > 0) state.put("a_id", answerId).put("q_id", answerId).put("s_dh_rs", reason);
            }
            return new JSONObject().put("type", 10).put("log_id", room.name + "-" + Math.max(answerId, 0))
                    .put("data", state).toString().getBytes(StandardCharsets.UTF_8);
        }

        /** reason 0: said to the end, 1: interrupted. */
        private void finish(int reason) {
            System.out.println("[rtc] room " + room.name + ": reply " + answerId
                    + (reason == 1 ? " interrupted" : " ends"));
            this.reason = reason;
            text = null;
            if (promptsLeft-- > 0) waitFrames = framesFor(20);
        }

        private void frame() {
            try {
                byte[] sei = sei(tick());
                for (Link viewer : viewers) {
                    viewer.send(VIDEO, MediaLink.videoBody(viewer.videoMid, System.nanoTime(), WIDTH, HEIGHT, sei));
                }
            } catch (IOException | JSONException e) {
                // a viewer that went away is dropped when its link ends
            }
        }
    }

    /** An H.264 SEI NAL unit without start code: user data unregistered (type 5), a 16-byte UUID, the payload. */
    private static byte[] sei(byte[] payload) {
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(6);
        nal.write(5);
        int size = 16 + payload.length;
        for (; size >= 255; size -= 255) nal.write(0xFF);
        nal.write(size);
        nal.write(new byte[16], 0, 16);
        nal.write(payload, 0, payload.length);
        nal.write(0x80);
        return nal.toByteArray();
    }

    /** One joined user. */
    private final class Session {
        final Anchor anchor;
        final long userId;

        Session(Anchor anchor, long userId) {
            this.anchor = anchor;
            this.userId = userId;
        }

        void leave() {
            participants.values().removeIf(p -> p.session == this);
            System.out.println("[rtc] room " + anchor.room.name + ": user " + userId + " left");
        }
    }

    private static final class Participant {
        final Session session;
        final boolean publisher;
        final long handle;
        final String ufrag;

        Participant(Session session, boolean publisher, long handle, String ufrag) {
            this.session = session;
            this.publisher = publisher;
            this.handle = handle;
            this.ufrag = ufrag;
        }
    }

    /** The server end of one media link. */
    private static final class Link {
        final DataOutputStream out;
        volatile String videoMid;

        Link(DataOutputStream out) {
            this.out = out;
        }

        synchronized void send(int type, byte[] body) throws IOException {
            MediaLink.writeFrame(out, type, body);
        }

        void data(String label, String text) throws IOException {
            send(DATA, MediaLink.dataBody(label, false, ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8))));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The colon-separated hex of a SHA-256 over the ufrag: a fingerprint the client copies into its SDP. */
    private static String fingerprint(String ufrag) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(ufrag.getBytes(StandardCharsets.UTF_8))) {
                hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
