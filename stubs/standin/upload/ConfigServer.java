// Stand-in for the speech SDK's config and upload server (UploadTask's fixed configupdate URL, reached through
// -Dspeech.config.url): a small HTTP server on loopback. POST /configupdate answers a config request from what it
// carries: the config table published for its module and pid, unless the request already names that table's id.
// PUT /bos/<path> keeps an uploaded debug-capture file and POST /stats an analytics upload, for the switches' urls.
package standin.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConfigServer {
    private final HttpServer server;
    private final Map<String, JSONObject> tables = new ConcurrentHashMap<>();
    /** Table ids are never reused, not even by a new server. */
    private static final AtomicInteger tableIds = new AtomicInteger();
    /** Every config request, as posted. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** Uploaded files by path below /bos/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Analytics uploads, as posted. */
    public final List<String> stats = new CopyOnWriteArrayList<>();

    private ConfigServer(HttpServer server) {
        this.server = server;
    }

    public static ConfigServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ConfigServer stand = new ConfigServer(http);
        http.createContext("/configupdate", stand::config);
        http.createContext("/bos/", exchange -> {
            stand.files.put(exchange.getRequestURI().getPath().substring("/bos/".length()), exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "{}");
        });
        http.createContext("/stats", exchange -> {
            stand.stats.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, "{}");
        });
        http.start();
        return stand;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** This server's address followed by path. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Publishes config (version, params, switches) for a module's pid as a new table, with the next table id. */
    public void publish(String module, long pid, JSONObject config) throws JSONException {
        JSONObject table = new JSONObject(config.toString());
        table.put("config_table_id", tableIds.incrementAndGet());
        tables.put(module + "/" + pid, table);
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            String key = request.optString("module") + "/" + request.optLong("pid", -1);
            JSONObject table = tables.get(key);
            JSONObject latest = request.optJSONObject("latest_configupdate_info");
            if (table == null) {
                answer.put("error_code", 3).put("error_msg", "no config for " + key);
            } else if (latest != null && latest.optInt("config_table_id", -2) == table.getInt("config_table_id")) {
                answer.put("error_code", 0).put("error_msg", "up to date");
            } else {
                answer = new JSONObject(table.toString()).put("error_code", 0).put("error_msg", "ok");
            }
        } catch (JSONException e) {
            send(exchange, 200, "{\"error_code\":2,\"error_msg\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}");
            return;
        }
        send(exchange, 200, answer.toString());
    }

    /** Answers exchange with code and a JSON body. */
    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
