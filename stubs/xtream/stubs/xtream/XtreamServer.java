/*
 * Stand-in for an Xtream server: a small HTTP server on 127.0.0.1 (ephemeral port) answering
 * player_api.php with user_info and the live, VOD and series category and stream actions, from
 * users, categories and streams that a test writes through the methods below. failNext makes the
 * next requests answer with a given HTTP status (401, 403, 429, 5xx ...) and body.
 */
package stubs.xtream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds scripted users, categories, streams and queued failures under the server's own lock, and
 * each request handled on the HTTP thread reads them under that lock. Every request to any path
 * takes one queued failure, even a request answered with 404, but only player_api.php requests are
 * recorded in requests().
 */
public final class XtreamServer {
    public static final String LIVE = "live";
    public static final String VOD = "vod";
    public static final String SERIES = "series";

    private HttpServer server;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> categories = new HashMap<>();
    private final Map<String, List<JsonObject>> streams = new HashMap<>();
    private final ArrayDeque<Object[]> failures = new ArrayDeque<>();
    private final List<String> requests = new ArrayList<>();

    public synchronized XtreamServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * A subscriber. status is "Active", "Banned", "Expired" or "Disabled"; expDate is in seconds
     * as text, or null for no expiry.
     */
    public synchronized void addUser(String username, String password, String status, String expDate,
                                     int activeCons, String message) {
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("message", message);
        user.addProperty("auth", 1);
        user.addProperty("status", status);
        user.addProperty("exp_date", expDate);
        // is_trial is always "0" and max_connections (set below) is always "1" here, whatever
        // subscriber is added, whereas a real Xtream panel reports each account's own trial flag
        // and connection limit.
        user.addProperty("is_trial", "0");
        user.addProperty("active_cons", String.valueOf(activeCons));
        user.addProperty("max_connections", "1");
        users.put(username, user);
    }

    /** A category of kind LIVE, VOD or SERIES. */
    public synchronized void addCategory(String kind, String id, String name) {
        JsonObject category = new JsonObject();
        category.addProperty("category_id", id);
        category.addProperty("category_name", name);
        category.addProperty("parent_id", 0);
        list(categories, kind).add(category);
    }

    /** A stream (or series) of kind LIVE, VOD or SERIES as a JSON object with its category_id. */
    public synchronized void addStream(String kind, String json) {
        List<JsonObject> list = list(streams, kind);
        JsonObject stream = JsonParser.parseString(json).getAsJsonObject();
        if (!stream.has("num")) stream.addProperty("num", list.size() + 1);
        list.add(stream);
    }

    /** The next request answers with this status and body instead; calls queue up. */
    public synchronized void failNext(int status, String body) {
        failures.add(new Object[] {status, body == null ? "" : body});
    }

    /** The action of each player_api.php request received ("" for user_info). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        synchronized (this) {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            Object[] failure = failures.poll();
            if (!exchange.getRequestURI().getPath().endsWith("/player_api.php")) {
                status = 404;
                body = "{\"error\":\"not_found\"}";
            } else if (failure != null) {
                requests.add(q.getOrDefault("action", ""));
                status = (Integer) failure[0];
                body = (String) failure[1];
            } else {
                requests.add(q.getOrDefault("action", ""));
                status = 200;
                body = answer(q).toString();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(Map<String, String> q) {
        JsonObject user = users.get(q.getOrDefault("username", ""));
        boolean known = user != null && user.get("password").getAsString().equals(q.get("password"));
        String action = q.get("action");
        if (!known || (action != null && !"Active".equals(user.get("status").getAsString()))) {
            // Xtream answers wrong credentials, and content requests of an inactive user, with auth 0.
            JsonObject info = new JsonObject();
            info.addProperty("auth", 0);
            JsonObject reply = new JsonObject();
            reply.add("user_info", info);
            return reply;
        }
        if (action == null) {
            JsonObject reply = new JsonObject();
            reply.add("user_info", user.deepCopy());
            JsonObject serverInfo = new JsonObject();
            serverInfo.addProperty("url", "127.0.0.1");
            serverInfo.addProperty("port", String.valueOf(server.getAddress().getPort()));
            serverInfo.addProperty("server_protocol", "http");
            serverInfo.addProperty("timestamp_now", System.currentTimeMillis() / 1000L);
            reply.add("server_info", serverInfo);
            return reply;
        }
        switch (action) {
            case "get_live_categories": return copy(list(categories, LIVE), null);
            case "get_vod_categories": return copy(list(categories, VOD), null);
            case "get_series_categories": return copy(list(categories, SERIES), null);
            case "get_live_streams": return copy(list(streams, LIVE), q.get("category_id"));
            case "get_vod_streams": return copy(list(streams, VOD), q.get("category_id"));
            case "get_series": return copy(list(streams, SERIES), q.get("category_id"));
            default: return new JsonArray();
        }
    }

    /** The items, only those of categoryId when one is given. */
    private static JsonArray copy(List<JsonObject> items, String categoryId) {
        JsonArray out = new JsonArray();
        for (JsonObject item : items) {
            JsonElement category = item.get("category_id");
            if (categoryId == null || categoryId.isEmpty()
                    || (category != null && !category.isJsonNull() && categoryId.equals(category.getAsString()))) {
                out.add(item.deepCopy());
            }
        }
        return out;
    }

    private static List<JsonObject> list(Map<String, List<JsonObject>> map, String kind) {
        return map.computeIfAbsent(kind, key -> new ArrayList<>());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
