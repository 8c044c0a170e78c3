// Stand-in for the app's remote API server: a loopback HTTP server answering the app's endpoints from data files.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * "{HOST}" in the data files becomes this server's host:port. The apps file is a JSON array of
 * apps, or an object with "apps" and "messages" arrays.
 */
public final class ApiServer {

    private static final List<String> POST_ONLY = Arrays.asList("/api/1/event", "/log/error",
            "/api/1/apps/installed", "/api/1/apps/uninstalled", "/link/hops", "/impr");

    private final HttpServer server;
    private final String configJson;
    private final JsonArray apps;
    private final JsonArray messages;
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private Path logFile;
    private volatile String failPath;
    private volatile String failMessage;

    private ApiServer(int port, String configJson, String appsJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        this.configJson = configJson.replace("{HOST}", host());
        JsonElement data = JsonParser.parseString(appsJson.replace("{HOST}", host()));
        this.apps = data.isJsonArray() ? data.getAsJsonArray() : data.getAsJsonObject().getAsJsonArray("apps");
        JsonArray msgs = data.isJsonObject() ? data.getAsJsonObject().getAsJsonArray("messages") : null;
        this.messages = msgs != null ? msgs : new JsonArray();
        server.start();
    }

    /** Port 0 takes any free port; see port(). */
    public static ApiServer start(int port, String configJson, String appsJson) throws IOException {
        return new ApiServer(port, configJson, appsJson);
    }

    public static ApiServer start(int port, Path configFile, Path appsFile) throws IOException {
        return new ApiServer(port, Files.readString(configFile), Files.readString(appsFile));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port of this server, as put in place of "{HOST}". */
    public String host() {
        return server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    /** One line per request: method, path, decoded query and form parameters, then any other body. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Also appends each request line to this file. */
    public ApiServer logTo(Path file) {
        this.logFile = file;
        return this;
    }

    /** Answers requests whose path starts with this prefix with HTTP 500 and {"message": message}; null stops. */
    public ApiServer fail(String pathPrefix, String message) {
        failMessage = message;
        failPath = pathPrefix;
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
                body = "";
            }
            StringBuilder line = new StringBuilder(method + " " + path);
            String separator = " ";
            for (Map.Entry<String, String> param : params.entrySet()) {
                line.append(separator).append(param.getKey()).append('=').append(param.getValue());
                separator = "&";
            }
            record(body.isEmpty() ? line.toString() : line + " " + body);

            boolean post = "POST".equals(method);
            String fail = failPath;
            if (fail != null && path.startsWith(fail)) {
                JsonObject error = new JsonObject();
                error.addProperty("message", failMessage);
                send(ex, 500, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/2/config") || path.equals("/api/2/config/pretos")) {
                sendJson(ex, config(params, path.endsWith("/pretos")));
            } else if (path.equals("/api/1/recommendations") || path.equals("/api/1/recommendations/pretos")) {
                sendJson(ex, recommendations(params, path.endsWith("/pretos")));
            } else if (post && path.equals("/api/1/user")) {
                JsonObject update = JsonParser.parseString(body).getAsJsonObject();
                JsonObject user = new JsonObject();
                user.add("partnerUserID", update.get("partnerUserID"));
                user.addProperty("apptapUserID", userId(str(update, "apptapUserID"), str(update, "partnerUserID")));
                user.add("advertisingId", update.get("advertisingID"));
                sendJson(ex, user);
            } else if (post && POST_ONLY.contains(path)) {
                // No body: the app's callbacks for these take Void.
                send(ex, 200, null, new byte[0]);
            } else if (!post && path.startsWith("/link/")) {
                // First hop of a tracking link: a redirect to the store page of the app named by
                // "id" or the last path segment (or to the URL in "to"), with the campaign and click ids.
                String app = params.getOrDefault("id", path.substring(path.lastIndexOf('/') + 1));
                ex.getResponseHeaders().set("Location", params.getOrDefault("to", "market://details?id=" + app));
                ex.getResponseHeaders().set("AppTap-CampaignID", params.getOrDefault("campaign", "standin-campaign"));
                ex.getResponseHeaders().set("AppTap-ClickID", "click-" + counter.incrementAndGet());
                send(ex, 302, null, new byte[0]);
            } else if (!post && (path.startsWith("/img/") || path.endsWith(".png"))) {
                send(ex, 200, "image/png", png(0x404040 | (path.hashCode() & 0xBFBFBF)));
            } else if (!post) {
                String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[<>&\"']", "");
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                        + "</title></head><body><h1>" + name + "</h1></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, null, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Before the terms are accepted the config carries no user id. */
    private JsonObject config(Map<String, String> params, boolean preTos) {
        JsonObject config = JsonParser.parseString(configJson).getAsJsonObject();
        if (!config.has("publisherID")) {
            config.addProperty("publisherID", params.get("publisherID"));
        }
        if (!config.has("siteID")) {
            config.addProperty("siteID", params.get("siteID"));
        }
        config.remove("userID");
        if (!preTos) {
            config.addProperty("userID", userId(params.get("apptapUserID"), params.get("partnerUserID")));
        }
        return config;
    }

    /**
     * At most "count" apps (10 by default), only of the given categories when any are given, none
     * already installed; tracking links carry the placement.
     */
    private JsonObject recommendations(Map<String, String> params, boolean preTos) {
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 10;
        Set<String> categories = split(preTos ? null : params.get("categories"));
        Set<String> installed = split(params.get("installedApps"));
        String placement = params.get("placement");
        JsonArray out = new JsonArray();
        for (JsonElement e : apps) {
            if (out.size() >= count) {
                break;
            }
            JsonObject app = e.getAsJsonObject().deepCopy();
            String category = str(app, "category");
            if ((!categories.isEmpty() && (category == null || !categories.contains(category.toLowerCase(Locale.US))))
                    || installed.contains(str(app, "id"))) {
                continue;
            }
            String link = str(app, "trackingLink");
            if (link != null && placement != null) {
                app.addProperty("trackingLink", link + (link.contains("?") ? "&" : "?") + "placementID=" + placement);
            }
            out.add(app);
        }
        JsonObject result = new JsonObject();
        result.add("apps", out);
        result.add("messages", messages.deepCopy());
        result.addProperty("imprURL", "http://" + host() + "/impr?type={IMPR_TYPE}&apps={APP_IMPRESSIONS}");
        String token = "next-" + counter.incrementAndGet();
        result.addProperty("nextToken", token);
        return result;
    }

    private static String userId(String apptapUserID, String partnerUserID) {
        if (apptapUserID != null) {
            return apptapUserID;
        }
        String seed = partnerUserID != null ? partnerUserID : "";
        return "user-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    private void record(String line) throws IOException {
        synchronized (requests) {
            requests.add(line);
            if (logFile != null) {
                Files.writeString(logFile, line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Set<String> split(String list) {
        Set<String> set = new HashSet<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    set.add(s.trim().toLowerCase(Locale.US));
                }
            }
        }
        return set;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 48x48 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        int size = 48;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            pixels.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
