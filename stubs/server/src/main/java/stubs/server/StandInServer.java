// Stand-in for the app's server: a small in-memory replacement of its backend API, loaded from a seed file.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the API on 127.0.0.1 the way the app calls it: base URL + "/" + path, answers
 * {"data": ...} or the error shape. Data lives in {@link Api}, loaded from the seed at start.
 */
public class StandInServer {
    private final Api api;
    private HttpServer http;
    private ExecutorService pool;
    private int port;

    public StandInServer(Path seedFile) {
        try {
            api = new Api(Api.GSON.fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), JsonObject.class));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seedFile, e);
        }
    }

    /** Starts on the given port (0 = any free port) and returns the port it listens on. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        return this.port = http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
    }

    /** The base URL the app's setting should hold, e.g. http://127.0.0.1:8765 (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    // ---- test hooks: a test's own calls on the server object ----

    /** Payment arrives for an order waiting for it (status 10 becomes 20); false if not waiting. */
    public boolean markPaid(long orderId) { synchronized (api) { return api.markPaid(orderId); } }

    /** The seller moves a paid order on: 20 to 30 (preparing), 30 to 40 (shipping). */
    public boolean advanceOrder(long orderId) { synchronized (api) { return api.advanceOrder(orderId); } }

    /** Sets config paymentItem.splash.paid (false unless a test sets it). */
    public void setSplashPaid(boolean paid) { synchronized (api) { api.splashPaid = paid; } }

    /** The live config object served at GET config ("{base}" in strings becomes the base URL). */
    public JsonObject config() { return api.config; }

    /** Lifetime in seconds of tokens issued from now on (expires_in); an expired token gets 401. */
    public void setTokenLifetime(long seconds) { synchronized (api) { api.tokenLifetime = seconds; } }

    /** Forgets every issued token, so the next call that needs sign-in answers 401. */
    public void revokeTokens() { synchronized (api) { api.tokens.clear(); } }

    /** The next request whose path starts with the given one gets this error status and message instead of its reply. */
    public void failNext(String path, int status, String message) { synchronized (api) { api.failPath = path; api.failStatus = status; api.failMessage = message; } }

    /** Copies of the access-log entries received at dashboard/user_access_log. */
    public List<JsonObject> accessLog() { synchronized (api) { return api.accessLogCopy(); } }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        Api.Out out;
        try {
            Req r = parse(ex);
            synchronized (api) {
                out = api.handle(r);
            }
        } catch (Api.Fail f) {
            out = Api.error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = Api.error(500, "server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.body);
        }
    }

    /** One request: path segments, query, text fields, file parts, JSON body, bearer token, base URL. */
    static class Req {
        String method, base, token;
        List<String> seg = new ArrayList<>();
        Map<String, String> q = new LinkedHashMap<>(), f = new LinkedHashMap<>();
        List<Part> files = new ArrayList<>();
        JsonObject json;

        String p(String name) {
            String v = f.get(name);
            if (v == null && json != null && json.has(name) && json.get(name).isJsonPrimitive()) v = json.get(name).getAsString();
            return v != null ? v : q.get(name);
        }

        int intQ(String name, int def) {
            try { return Integer.parseInt(q.get(name)); } catch (RuntimeException e) { return def; }
        }
    }

    static class Part {
        String name, filename;
        byte[] data;
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
        for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) r.seg.add(decode(s, false));
        query(ex.getRequestURI().getRawQuery(), r.q);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (body.length == 0) return r;
        if (type.startsWith("multipart/")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            query(new String(body, StandardCharsets.UTF_8), r.f);
        } else {
            try {
                JsonElement e = Api.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
                if (e.isJsonObject()) r.json = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // not JSON: the body is ignored
            }
        }
        return r;
    }

    /** A path segment keeps '+' as '+'; query strings and form bodies are form-encoded, so '+' and %20 are spaces. */
    private static String decode(String s, boolean form) {
        try {
            return URLDecoder.decode(form ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void query(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(decode(kv.substring(0, i), true), decode(kv.substring(i + 1), true));
            else if (!kv.isEmpty()) into.put(decode(kv, true), "");
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary line
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename != null) {
                Part p = new Part();
                p.name = name;
                p.filename = filename;
                p.data = data;
                r.files.add(p);
            } else if (name != null) {
                r.f.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Runs the server: [port, default 8765] [seed path, default stubs/server/seed.json]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StandInServer server = new StandInServer(seed);
        server.start(port);
        System.out.println("stand-in server on " + server.baseUrl() + " (seed " + seed + ")");
    }
}
