// Stand-in for the digital-human cloud (DHNetConstants' host, reached through -Ddh.cloud.host): a small HTTP server on
// loopback answering /dh/sdk/room/fetch, /ping, /interrupt, /quit and /log from the signed form the SDK posts. It opens
// one room per fetch and keeps the rooms it opened, so the RTC server stand-in can check a join against them and end a
// reply early when an interrupt for the room arrives (Listener). Unless a fetch says enable_video_chat=0 it asks for the AMU
// voice upstream and names itself as the speech server: /dcs_event takes the event posts (the pam start / close events).
package standin.dhcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class DigitalHumanCloud {
    /** One room the cloud opened: what the RTC server must accept on join and whom it announces as the anchor. */
    public static final class Room {
        public final String name;
        public final String ak;
        public final String agentId;
        public final String appId;
        public final long chatUid;
        public final String chatToken;
        public final long anchorUid;

        Room(String name, String ak, String agentId, String appId, long chatUid, String chatToken, long anchorUid) {
            this.name = name;
            this.ak = ak;
            this.agentId = agentId;
            this.appId = appId;
            this.chatUid = chatUid;
            this.chatToken = chatToken;
            this.anchorUid = anchorUid;
        }
    }

    /** What the cloud tells the RTC server stand-in; called on the HTTP thread before the answer is sent. */
    public interface Listener {
        default void onInterrupt(Room room, long questionId, long answerId) {
        }

        default void onQuit(Room room) {
        }

        default void onPamEvent(String messageId, String pam) {
        }
    }

    static final int ERRNO_SIGN = 100;
    static final int ERRNO_NO_ROOM = 101;
    static final int ERRNO_NO_AGENT = 102;

    private final HttpServer server;
    private final String rtcAppId;
    private final Map<String, String> businessTokens;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicLong requests = new AtomicLong();
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private DigitalHumanCloud(int port, String rtcAppId, Map<String, String> businessTokens) throws IOException {
        this.rtcAppId = rtcAppId;
        this.businessTokens = new HashMap<>(businessTokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dh/sdk/room/", this::handle);
        server.createContext("/dcs_event", this::event);
        server.start();
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free port). businessTokens maps each ak to the business token its
     * requests are signed with; rtcAppId is the RTC app id handed out in every room.
     */
    public static DigitalHumanCloud start(int port, String rtcAppId, Map<String, String> businessTokens)
            throws IOException {
        return new DigitalHumanCloud(port, rtcAppId, businessTokens);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The open room of that name, or null once it quit or if it never was. */
    public Room room(String name) {
        return rooms.get(name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer;
        try {
            answer = signed(form) ? answer(path.substring(path.lastIndexOf('/') + 1), form)
                    : error(ERRNO_SIGN, "sign error");
            if (answer != null) answer.put("logid", Long.toString(requests.incrementAndGet()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        System.out.println("[dh-cloud] " + path + " " + form.getOrDefault("room_name", form.get("agent_id")) + " -> "
                + (answer != null ? "errno " + answer.optInt("errno") : "404"));
        byte[] body = answer != null ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String action, Map<String, String> form) throws JSONException {
        Room room = rooms.get(String.valueOf(form.get("room_name")));
        switch (action) {
            case "fetch":
                return fetch(form);
            case "ping":
                return ok().put("data", new JSONObject().put("room",
                        new JSONObject().put("status", room != null ? 1 : -1)));
            case "interrupt":
                if (room == null) return error(ERRNO_NO_ROOM, "room not found");
                for (Listener l : listeners) {
                    l.onInterrupt(room, number(form.get("question_id")), number(form.get("answer_id")));
                }
                return ok();
            case "quit":
                if (room == null || !rooms.remove(room.name, room)) return error(ERRNO_NO_ROOM, "room not found");
                for (Listener l : listeners) l.onQuit(room);
                return ok();
            case "log":
                System.out.println("[dh-cloud] log " + form.get("agent_id") + " " + form.get("data"));
                return ok();
            default:
                return null;
        }
    }

    /** Opens a room for the agent: its name, the user's and the anchor's RTC uids and the user's RTC token. */
    private JSONObject fetch(Map<String, String> form) throws JSONException {
        String agentId = form.get("agent_id");
        if (agentId == null || agentId.isEmpty()) return error(ERRNO_NO_AGENT, "agent_id missing");
        long n = sequence.incrementAndGet();
        Room room = new Room("dh_" + agentId + "_" + n, form.get("ak"), agentId, rtcAppId, 10000 + 2 * n,
                UUID.randomUUID().toString().replace("-", ""), 10001 + 2 * n);
        rooms.put(room.name, room);
        JSONObject rtc = new JSONObject().put("app_id", room.appId).put("chat_uid", room.chatUid)
                .put("chat_token", room.chatToken).put("anchor_uid", room.anchorUid).put("timeout_join", 10)
                .put("timeout_streaming", 5).put("interval_reply_time", 200);
        JSONObject data = new JSONObject().put("room_name", room.name).put("agent_id", agentId)
                .put("heartbeat_intval", 5).put("rtc", rtc);
        JSONObject reply = new JSONObject();
        if ("0".equals(form.get("enable_video_chat"))) {
            data.put("custom_configs", new JSONObject().put("upstream_conf", new JSONObject().put("enable", 0)));
        } else {
            data.put("custom_configs", new JSONObject().put("upstream_conf", new JSONObject().put("enable", 1)
                    .put("type", "amu").put("audio_enable", 1).put("video_enable", 0)));
            String url = "http://127.0.0.1:" + port() + "/dcs_event";
            reply.put("asr", new JSONObject().put("pid", "1").put("key", form.get("ak")).put("url", url)
                    .put("device_id", room.name).put("streaming_url", url)
                    .put("start_params", new JSONObject().put("type", "start").put("room_name", room.name))
                    .put("close_params", new JSONObject().put("type", "close").put("room_name", room.name)));
        }
        return ok().put("data", reply.put("cloud", ok().put("data", data)));
    }

    /** An event post: its message id in the header, its pam data as the body. */
    private void event(HttpExchange exchange) throws IOException {
        String messageId = exchange.getRequestHeaders().getFirst("messageId");
        String pam = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[dh-cloud] event " + messageId + " " + pam);
        for (Listener l : listeners) l.onPamEvent(messageId, pam);
        exchange.sendResponseHeaders(messageId != null ? 200 : 400, -1);
        exchange.close();
    }

    /** The SDK's sign: upper-case MD5 of the sorted key=value pairs but sign, then the ak's business token. */
    private boolean signed(Map<String, String> form) {
        String token = businessTokens.get(form.get("ak"));
        if (token == null || form.get("sign") == null) return false;
        StringBuilder source = new StringBuilder();
        new TreeMap<>(form).forEach((k, v) -> {
            if (!k.equals("sign")) source.append(k).append('=').append(v);
        });
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(
                    source.append(token).toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, md5)).equals(form.get("sign"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pairs of a form body or URL query; null gives none. */
    public static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body == null ? new String[0] : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errno", 0);
    }

    private static JSONObject error(int errno, String message) throws JSONException {
        return new JSONObject().put("errno", errno).put("errmsg", message);
    }
}
