/*
 * Stand-in for the admin panel that the cbplayer_native stand-in (stubs/native) talks to: a small
 * HTTP server on 127.0.0.1 (ephemeral port) that keeps branding, device provisioning, favourites
 * backups, notifications, sports matches, crash reports, app update, VPN and challenge data in
 * memory. Tests write that data through the methods below and point the library at url() with the
 * system property cbplayer.panel.url. Challenges, the licence part, are always refused.
 */
package stubs.panel;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class PanelServer {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private HttpServer server;
    private String branding;
    private String appUpdate;
    // MAC (upper case) -> {"mac", "device_name", "device_model", "accounts": [...]}
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    // user key -> {"user_key", "username", "server_url", "mac", "favorites", "updated_at"}
    private final Map<String, JsonObject> backups = new LinkedHashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<JsonObject> sportsMatches = new ArrayList<>();
    private final List<String> crashReports = new ArrayList<>();
    private final Map<String, JsonObject> vpn = new HashMap<>();
    private final List<String> challenges = new ArrayList<>();

    public synchronized PanelServer start() throws IOException {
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

    /** Branding JSON served to GET /branding as written (a body with "error" included). */
    public synchronized void setBranding(String json) {
        branding = json;
    }

    /** App update JSON served to GET /app_update. */
    public synchronized void setAppUpdate(String json) {
        appUpdate = json;
    }

    /** Provisions an account for a MAC, as the panel's operator would. */
    public synchronized void provision(String mac, String username, String password, String serverUrl, String serverName) {
        JsonObject account = new JsonObject();
        account.addProperty("username", username);
        account.addProperty("password", password);
        account.addProperty("server_url", serverUrl);
        account.addProperty("server_name", serverName);
        upsertAccount(device(mac), account);
    }

    public synchronized JsonArray provisionedAccounts(String mac) {
        JsonObject record = devices.get(macKey(mac));
        return record == null ? new JsonArray() : record.getAsJsonArray("accounts").deepCopy();
    }

    /** Stores a backup as POST /favorites_backup does: a favourites array, or an object holding one. */
    public synchronized void putFavoritesBackup(String userKey, String json) {
        saveBackup(userKey, JsonParser.parseString(json));
    }

    /** The stored favourites of a user key, or null. */
    public synchronized JsonArray favoritesBackup(String userKey) {
        JsonObject record = backups.get(userKey);
        return record == null ? null : record.getAsJsonArray("favorites").deepCopy();
    }

    /**
     * A notification as the app shows it. Optional filters: "audience" ("all", "trial" or
     * "paid"), "days_before_expiry" (shown only when the expiry is that close or past) and "mac".
     */
    public synchronized void addNotification(String json) {
        notifications.add(JsonParser.parseString(json).getAsJsonObject());
    }

    /** A match, filtered by its "date" field. */
    public synchronized void addSportsMatch(String json) {
        sportsMatches.add(JsonParser.parseString(json).getAsJsonObject());
    }

    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    /** VPN data the panel holds for a device until it is released. */
    public synchronized void setVpn(String deviceId, String json) {
        vpn.put(deviceId, JsonParser.parseString(json).getAsJsonObject());
    }

    public synchronized boolean hasVpn(String deviceId) {
        return vpn.containsKey(deviceId);
    }

    /** Package names that asked for a challenge. */
    public synchronized List<String> challenges() {
        return new ArrayList<>(challenges);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String input = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                JsonObject reply = route(method, path, query, input);
                status = reply.has("_status") ? reply.remove("_status").getAsInt() : 200;
                body = reply.has("_raw") ? reply.get("_raw").getAsString() : reply.toString();
            }
        } catch (RuntimeException e) {
            status = 400;
            body = error("bad_request: " + e.getMessage()).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String method, String path, Map<String, String> q, String input) {
        switch (method + " " + path) {
            case "GET /branding":
                return branding == null ? status(404, error("branding_not_configured")) : raw(branding);
            case "POST /device_provision": {
                JsonObject request = JsonParser.parseString(input).getAsJsonObject();
                return "reconcile".equals(field(request, "action")) ? reconcile(request) : register(request);
            }
            case "GET /device_provision":
                return provisionGet(q.get("mac"));
            case "POST /device_provision/delete":
                return provisionDelete(JsonParser.parseString(input).getAsJsonObject());
            case "POST /favorites_backup":
                return backupSave(q.get("user_key"), input);
            case "GET /favorites_backup":
                return backupGet(q.get("user_key"));
            case "GET /favorites_backup/search":
                return backupSearch(q.get("username"), q.get("server_url"), q.get("exclude_mac"));
            case "GET /notifications":
                return notifications(q.get("mac"), parseLong(q.get("expiry_ts")), q.get("is_trial"));
            case "GET /sports_matches":
                return sports(q.get("date"));
            case "POST /crash_report":
                crashReports.add(JsonParser.parseString(input).toString());
                return success("id", crashReports.size());
            case "GET /app_update":
                return appUpdate == null ? status(404, error("no_update_published")) : raw(appUpdate);
            case "GET /vpn":
                return vpnGet(q.get("device_id"));
            case "POST /vpn/release":
                return vpnRelease(q.get("device_id"));
            case "POST /challenge":
                challenges.add(q.getOrDefault("package", ""));
                // The licence server always refuses.
                JsonObject refused = error("license_refused");
                refused.addProperty("success", false);
                refused.addProperty("status", "refused");
                refused.addProperty("message", "Licença não verificada: servidor de licenças indisponível");
                return status(403, refused);
            default:
                return status(404, error("not_found"));
        }
    }

    private JsonObject register(JsonObject request) {
        String mac = field(request, "mac", "device_id", "deviceId", "device_username", "deviceUsername");
        if (mac == null) return status(400, failure("missing_mac"));
        JsonObject record = device(mac);
        String name = field(request, "device_name", "deviceName");
        String model = field(request, "device_model", "deviceModel");
        if (name != null) record.addProperty("device_name", name);
        if (model != null) record.addProperty("device_model", model);
        String username = field(request, "username");
        if (username != null) {
            JsonObject account = new JsonObject();
            account.addProperty("username", username);
            account.addProperty("password", field(request, "password"));
            account.addProperty("server_url", field(request, "server_url", "serverUrl"));
            account.addProperty("server_name", field(request, "server_name", "serverName"));
            upsertAccount(record, account);
        } else {
            // A device without credentials records the server it uses.
            String serverUrl = field(request, "server_url", "serverUrl");
            if (serverUrl != null) record.addProperty("server_url", serverUrl);
            String serverName = field(request, "server_name", "serverName");
            if (serverName != null) record.addProperty("server_name", serverName);
        }
        return provisionReply(record, "Dispositivo registrado");
    }

    private JsonObject reconcile(JsonObject request) {
        String legacy = field(request, "legacyMac", "legacy_mac");
        String canonical = field(request, "canonicalMac", "canonical_mac");
        if (legacy == null || canonical == null) return status(400, failure("missing_mac"));
        JsonObject target = device(canonical);
        int moved = 0;
        if (!macKey(legacy).equals(macKey(canonical))) {
            JsonObject old = devices.remove(macKey(legacy));
            if (old != null) {
                for (JsonElement account : old.getAsJsonArray("accounts")) {
                    upsertAccount(target, account.getAsJsonObject());
                    moved++;
                }
            }
        }
        JsonObject reply = provisionReply(target, "Provisionamento reconciliado");
        reply.addProperty("moved", moved);
        return reply;
    }

    private JsonObject provisionGet(String mac) {
        if (mac == null || mac.isBlank()) return status(400, failure("missing_mac"));
        JsonObject record = devices.get(macKey(mac));
        if (record == null) {
            JsonObject reply = success("mac", mac);
            reply.addProperty("mac_found", false);
            reply.add("accounts", new JsonArray());
            return reply;
        }
        return provisionReply(record, null);
    }

    private JsonObject provisionDelete(JsonObject request) {
        String mac = field(request, "mac", "device_id", "deviceId");
        String username = field(request, "username");
        String serverUrl = field(request, "server_url", "serverUrl");
        JsonObject record = mac == null ? null : devices.get(macKey(mac));
        if (record == null || username == null) return status(404, failure("not_found"));
        JsonArray kept = new JsonArray();
        int removed = 0;
        for (JsonElement element : record.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (username.equals(field(account, "username"))
                    && (serverUrl == null || sameUrl(serverUrl, field(account, "server_url")))) {
                removed++;
            } else {
                kept.add(account);
            }
        }
        if (removed == 0) return status(404, failure("not_found"));
        record.add("accounts", kept);
        JsonObject reply = provisionReply(record, "Conta removida");
        reply.addProperty("removed", removed);
        return reply;
    }

    private JsonObject backupSave(String userKey, String input) {
        if (userKey == null || userKey.isBlank()) return status(400, failure("missing_user_key"));
        JsonObject record = saveBackup(userKey, JsonParser.parseString(input));
        if (record == null) return status(400, failure("invalid_favorites"));
        JsonObject reply = success("user_key", userKey);
        reply.addProperty("count", record.getAsJsonArray("favorites").size());
        return reply;
    }

    private JsonObject saveBackup(String userKey, JsonElement body) {
        JsonObject record = new JsonObject();
        record.addProperty("user_key", userKey);
        JsonElement favorites = body;
        if (body.isJsonObject()) {
            JsonObject object = body.getAsJsonObject();
            favorites = object.get("favorites");
            record.addProperty("username", field(object, "username"));
            record.addProperty("server_url", field(object, "server_url", "serverUrl"));
            record.addProperty("mac", field(object, "mac"));
        }
        if (favorites == null || !favorites.isJsonArray()) return null;
        record.add("favorites", favorites.deepCopy());
        record.addProperty("updated_at", System.currentTimeMillis());
        backups.put(userKey, record);
        return record;
    }

    private JsonObject backupGet(String userKey) {
        if (userKey == null || userKey.isBlank()) return status(400, failure("missing_user_key"));
        JsonObject record = backups.get(userKey);
        JsonObject reply = success("user_key", userKey);
        reply.addProperty("has_backup", record != null);
        if (record != null) {
            reply.add("favorites", record.get("favorites").deepCopy());
            reply.add("updated_at", record.get("updated_at"));
        }
        return reply;
    }

    private JsonObject backupSearch(String username, String serverUrl, String excludeMac) {
        if (username == null || username.isBlank()) return status(400, failure("missing_username"));
        JsonArray found = new JsonArray();
        for (JsonObject record : backups.values()) {
            String mac = field(record, "mac");
            if (username.equals(field(record, "username"))
                    && (serverUrl == null || serverUrl.isBlank() || sameUrl(serverUrl, field(record, "server_url")))
                    && (excludeMac == null || mac == null || !macKey(excludeMac).equals(macKey(mac)))) {
                found.add(record.deepCopy());
            }
        }
        JsonObject reply = success("count", found.size());
        reply.add("backups", found);
        return reply;
    }

    private JsonObject notifications(String mac, long expiryTs, String isTrial) {
        boolean trial = "1".equals(isTrial) || "true".equalsIgnoreCase(isTrial);
        long now = System.currentTimeMillis();
        JsonArray shown = new JsonArray();
        for (JsonObject item : notifications) {
            String audience = field(item, "audience");
            String target = field(item, "mac");
            if ("trial".equals(audience) && !trial) continue;
            if ("paid".equals(audience) && trial) continue;
            if (target != null && (mac == null || !macKey(target).equals(macKey(mac)))) continue;
            if (item.has("days_before_expiry")) {
                // The expiry comes in seconds; no known expiry never matches.
                long days = item.get("days_before_expiry").getAsLong();
                if (expiryTs <= 0 || expiryTs * 1000L - now > days * DAY_MS) continue;
            }
            shown.add(item.deepCopy());
        }
        JsonObject reply = success("count", shown.size());
        reply.add("notifications", shown);
        return reply;
    }

    private JsonObject sports(String date) {
        JsonArray matches = new JsonArray();
        for (JsonObject match : sportsMatches) {
            if (date == null || date.isBlank() || date.equals(field(match, "date"))) matches.add(match.deepCopy());
        }
        JsonObject reply = success("count", matches.size());
        reply.add("matches", matches);
        return reply;
    }

    private JsonObject vpnGet(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) return status(400, failure("missing_device_id"));
        JsonObject record = vpn.get(deviceId);
        JsonObject reply = success("device_id", deviceId);
        reply.addProperty("vpn_active", record != null);
        if (record != null) reply.add("vpn", record.deepCopy());
        return reply;
    }

    private JsonObject vpnRelease(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) return status(400, failure("missing_device_id"));
        JsonObject reply = success("device_id", deviceId);
        reply.addProperty("released", vpn.remove(deviceId) != null);
        return reply;
    }

    private JsonObject device(String mac) {
        return devices.computeIfAbsent(macKey(mac), key -> {
            JsonObject record = new JsonObject();
            record.addProperty("mac", mac);
            record.add("accounts", new JsonArray());
            return record;
        });
    }

    /** One account per username and server; a later one replaces the earlier. */
    private static void upsertAccount(JsonObject record, JsonObject account) {
        JsonArray accounts = record.getAsJsonArray("accounts");
        for (int i = 0; i < accounts.size(); i++) {
            JsonObject existing = accounts.get(i).getAsJsonObject();
            if (Objects.equals(field(existing, "username"), field(account, "username"))
                    && sameUrl(field(existing, "server_url"), field(account, "server_url"))) {
                accounts.set(i, account.deepCopy());
                return;
            }
        }
        accounts.add(account.deepCopy());
    }

    private static JsonObject provisionReply(JsonObject record, String message) {
        JsonObject reply = success("mac", field(record, "mac"));
        if (message != null) reply.addProperty("message", message);
        JsonArray accounts = record.getAsJsonArray("accounts");
        reply.addProperty("mac_found", accounts.size() > 0);
        reply.add("accounts", accounts.deepCopy());
        return reply;
    }

    private static String macKey(String mac) {
        return mac.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean sameUrl(String a, String b) {
        if (a == null || b == null) return a == b;
        return a.trim().replaceAll("/+$", "").equalsIgnoreCase(b.trim().replaceAll("/+$", ""));
    }

    /** First non-blank string among the names. */
    private static String field(JsonObject object, String... names) {
        for (String name : names) {
            JsonElement value = object.get(name);
            if (value != null && value.isJsonPrimitive() && !value.getAsString().isBlank()) return value.getAsString();
        }
        return null;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static JsonObject success(String name, Object value) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        if (value instanceof Number) reply.addProperty(name, (Number) value);
        else reply.addProperty(name, (String) value);
        return reply;
    }

    private static JsonObject error(String code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", code);
        return reply;
    }

    private static JsonObject failure(String code) {
        JsonObject reply = error(code);
        reply.addProperty("success", false);
        return reply;
    }

    private static JsonObject status(int status, JsonObject reply) {
        reply.addProperty("_status", status);
        return reply;
    }

    private static JsonObject raw(String body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("_raw", body);
        return reply;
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
