/*
 * Stand-in for the tracker server that receives location reports (the real one can't be had
 * here): a small HTTP server on 127.0.0.1 that records each report GET and answers 200 with a JSON
 * object computed from what it holds, or 400 when trackerId, lat or lng is missing.
 */
package trackerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer {

    private final HttpServer server;
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    /** Starts on a free port of 127.0.0.1. */
    public TrackerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    /** The query parameters of each report held, oldest first. */
    public List<Map<String, String>> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> report = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String trackerId = report.get("trackerId");
            if (trackerId == null || !report.containsKey("lat") || !report.containsKey("lng")) {
                status = 400;
                answer.put("error", "trackerId, lat and lng are required");
            } else {
                reports.add(report);
                answer.put("trackerId", trackerId);
                answer.put("reports", reports.stream().filter(r -> trackerId.equals(r.get("trackerId"))).count());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }
}
