// Stand-in for the speech SDK's OTA server (the init params' ota_url, which the native OTA client posts its update
// request to): a small HTTP server on loopback that keeps the models published to it (algorithm, version, file).
// POST /ota/update answers a request (pid, module, algorithms [{name, version}]) with {"error_code":0, "models":
// [{name, version, url}]}: per algorithm of the request, the newest published model newer than its version, with its
// download url; "revert":true where the request names an algorithm whose models were withdrawn. A request without
// pid or module is refused (400). GET /ota/files/<algorithm>/<version>/<file name> serves a published file (the
// client keeps it under that name, so a model is published under its own file name, e.g. aec.mdl).
package standin.ota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.upload.ConfigServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OtaServer {
    private final HttpServer server;
    /** Per algorithm, its published files by version, oldest first. */
    private final Map<String, TreeMap<String, File>> models = new HashMap<>();
    private final Set<String> withdrawn = new HashSet<>();
    /** Every update request, as posted. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private OtaServer(HttpServer server) {
        this.server = server;
    }

    public static OtaServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OtaServer stand = new OtaServer(http);
        http.createContext("/ota/update", stand::update);
        http.createContext("/ota/files/", stand::file);
        http.start();
        return stand;
    }

    /** This server's address followed by path. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Publishes file as the model of algorithm at version. */
    public synchronized void publish(String algorithm, String version, File file) {
        withdrawn.remove(algorithm);
        models.computeIfAbsent(algorithm, k -> new TreeMap<>(OtaServer::compare)).put(version, file);
    }

    /** Withdraws the models of algorithm: clients that name it are asked to revert. */
    public synchronized void withdraw(String algorithm) {
        models.remove(algorithm);
        withdrawn.add(algorithm);
    }

    public void stop() {
        server.stop(0);
    }

    /** Compares dotted versions part by part, numerically (a missing or non-numeric part counts as 0). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0,
                    i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private synchronized void update(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            if (request.optInt("pid") <= 0 || request.optString("module").isEmpty()) {
                ConfigServer.send(exchange, 400, "{\"error_code\":1,\"error_msg\":\"pid and module are required\"}");
                return;
            }
            JSONArray algorithms = request.optJSONArray("algorithms");
            JSONArray newer = new JSONArray();
            for (int i = 0; algorithms != null && i < algorithms.length(); i++) {
                String name = algorithms.getJSONObject(i).optString("name");
                TreeMap<String, File> published = models.get(name);
                if (withdrawn.contains(name)) {
                    answer.put("revert", true);
                } else if (published != null && compare(published.lastKey(), algorithms.getJSONObject(i).optString("version")) > 0) {
                    String version = published.lastKey();
                    newer.put(new JSONObject().put("name", name).put("version", version)
                            .put("url", url("/ota/files/" + name + "/" + version + "/" + published.get(version).getName())));
                }
            }
            answer.put("error_code", 0).put("models", newer);
        } catch (JSONException e) {
            ConfigServer.send(exchange, 400, "{\"error_code\":2,\"error_msg\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}");
            return;
        }
        ConfigServer.send(exchange, 200, answer.toString());
    }

    private synchronized void file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/ota/files/".length()).split("/");
        TreeMap<String, File> published = parts.length == 3 ? models.get(parts[0]) : null;
        File file = published == null ? null : published.get(parts[1]);
        if (file == null || !file.getName().equals(parts[2])) {
            ConfigServer.send(exchange, 404, "{\"error_code\":4,\"error_msg\":\"no such file\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
