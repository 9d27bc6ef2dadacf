/*
 * Stand-in for the app's REST backend, for the tests and the README's start. A small HTTP server on
 * a free loopback port (127.0.0.1) that serves the five base paths /api/v1/{user,post,search,
 * notification,support}/<method> the app's WSCallback calls, from in-memory state seeded from
 * stub/backend/seed.json (see Store), plus the media under /media/<name>. The endpoints are in Api.
 * This file holds the HTTP plumbing: start / stop, request parsing (query, JSON body, multipart),
 * the Bearer token check and the JSON and media responses.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final Pattern API_PATH =
            Pattern.compile("^/api/v1/(user|post|search|notification|support)/([A-Za-z_]+)/?$");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private volatile Store store;
    private volatile Api api;
    private final AtomicInteger apiCalls = new AtomicInteger();

    private BackendServer(HttpServer server, ExecutorService executor) throws IOException {
        this.server = server;
        this.executor = executor;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        this.store = new Store();
        this.api = new Api(store, baseUrl);
    }

    /** Seeds a fresh state and starts serving on 127.0.0.1 at a free port. */
    public static BackendServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        BackendServer backend = new BackendServer(http, pool);
        http.createContext("/", backend::handle);
        http.setExecutor(pool);
        http.start();
        return backend;
    }

    /** Seeds the state afresh, as at start: the tests call it between cases. */
    public synchronized void reset() throws IOException {
        Store fresh = new Store();
        api = new Api(fresh, baseUrl);
        store = fresh;
    }

    /** How many API requests have come in since the start; the tests wait for it to stand still. */
    public int apiCalls() {
        return apiCalls.get();
    }

    /** For example "http://127.0.0.1:40123", without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Requests

    /** One parsed API request. */
    static final class Req {
        String method, base, name, path;
        final Map<String, String> query = new LinkedHashMap<>();
        JsonObject body = new JsonObject();
        final Map<String, Part> parts = new LinkedHashMap<>();
        String token;
        Store.User user;

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        int qi(String key, int def) {
            return toInt(query.get(key), def);
        }

        String b(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        int bi(String key, int def) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? def : toInt(e.getAsString(), def);
        }

        Part part(String name) {
            return parts.get(name);
        }

        String partText(String name) {
            Part p = parts.get(name);
            return p == null ? "" : p.text();
        }
    }

    static final class Part {
        String name, filename, contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    static int toInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                serveMedia(ex, path.substring("/media/".length()));
                return;
            }
            Matcher m = API_PATH.matcher(path);
            if (!m.matches()) {
                sendJson(ex, 404, Api.error(404, "Not found: " + path));
                return;
            }
            apiCalls.incrementAndGet();
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.base = m.group(1);
            r.name = m.group(2);
            r.path = path;
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            readBody(ex, r);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.token = auth.substring(7).trim();
            Object reply;
            int code = 200;
            synchronized (store) {
                try {
                    reply = api.call(r);
                } catch (Api.ApiException e) {
                    code = e.code;
                    reply = Api.error(e.code, e.getMessage());
                }
            }
            sendJson(ex, code, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, Api.error(500, "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void readBody(HttpExchange ex, Req r) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        if (raw.length == 0) return;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("multipart/")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (b.find()) parseMultipart(raw, b.group(1), r.parts);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(raw, StandardCharsets.UTF_8), r.query);
        } else {
            try {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) r.body = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // not JSON: treated as an empty body
            }
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body into its parts (name, optional file name, type, bytes). */
    static void parseMultipart(byte[] body, String boundary, Map<String, Part> into) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    p.name = headerParam(line, "name");
                    p.filename = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the next delimiter
            p.data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, p.data, 0, p.data.length);
            if (p.name != null) into.put(p.name, p);
            pos = next;
        }
    }

    private static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(header.substring(header.indexOf(':') + 1));
        if (m.find()) return m.group(1);
        m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "=([^;\\s]*)").matcher(header.substring(header.indexOf(':') + 1));
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Responses

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves an upload or a seeded file, with single byte ranges for the video player. */
    private void serveMedia(HttpExchange ex, String name) throws IOException {
        Store.Media media;
        synchronized (store) {
            media = store.uploads.get(name);
        }
        if (media == null && name.matches("[A-Za-z0-9_.-]+") && !name.contains("..")) {
            InputStream in = BackendServer.class.getResourceAsStream("/stub/backend/media/" + name);
            if (in != null) {
                try {
                    media = new Store.Media(Api.contentTypeOf(name, null), readAll(in));
                } finally {
                    in.close();
                }
            }
        }
        if (media == null) {
            sendJson(ex, 404, Api.error(404, "No such media: " + name));
            return;
        }
        byte[] bytes = media.bytes;
        int from = 0, to = bytes.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches() && bytes.length > 0) {
            if (!m.group(1).isEmpty()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            } else if (!m.group(2).isEmpty()) {
                from = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("Content-Type", media.contentType);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, from, length);
        }
    }
}
