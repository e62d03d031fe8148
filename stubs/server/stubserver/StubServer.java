// Part of the server stand-in for the app's server (stubs/): HTTP, multipart, cipher and method dispatch.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ixnetra.net.serafah.util.AesCipher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server. POST {App/action, App/black/action, App/black/action1} take a multipart
 * field "text" = AesCipher("method=m&&&k=v…") plus files uploaded_file0..n and answer AesCipher(json).
 * GET App/action?text=… serves encrypted GET methods (displayimage); other GET paths go to registered pages.
 */
public final class StubServer {

    /** A JSON method: returns the reply object (see {@link Reply}). */
    public interface Method { Map<String, Object> call(Request req) throws Exception; }

    /** A GET answer that is not JSON (images, print pages). */
    public interface Page { Raw get(Request req) throws Exception; }

    public record Raw(int status, String type, byte[] body) {
        public static Raw notFound() { return new Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8)); }
        public static Raw html(String html) { return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }
    }

    public final State state;
    private final AesCipher cipher = new AesCipher();
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Boolean> needsLogin = new HashMap<>();
    private final Map<String, Page> getMethods = new HashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    public StubServer(State state) {
        this.state = state;
        Areas.registerAll(this);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with state seeded from seed.txt. */
    public static StubServer start(int port) throws IOException { return new StubServer(State.seeded()).listen(port); }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at http://127.0.0.1:" + s.port() + "/");
    }

    public StubServer listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    // ---- registry, used by the area classes listed in Areas ----

    /** Registers a JSON method; loginRequired methods answer resultCode "2" without a valid client_id/token. */
    public void method(String name, boolean loginRequired, Method m) { methods.put(name, m); needsLogin.put(name, loginRequired); }

    /** Registers a method reached by GET App/action?text=<encrypted> (e.g. displayimage). */
    public void getMethod(String name, Page p) { getMethods.put(name, p); }

    /** Registers a plain GET path (matched as a prefix, without the leading "/", case-insensitive; "" is the root alone). */
    public void page(String pathPrefix, Page p) { pages.put(pathPrefix.toLowerCase(), p); }

    /** Answers a decrypted request text directly (tests may use it without HTTP). */
    public Map<String, Object> call(String plainText, Map<String, State.Upload> files) {
        Map<String, String> params = parse(plainText);
        String name = params.getOrDefault("method", "");
        Method m = methods.get(name);
        synchronized (state) {
            Request req = new Request(state, name, params, files);
            if (m == null) return Reply.fail("الطلب غير معروف: " + name);
            if (needsLogin.get(name) && req.client == null) return Reply.expired();
            try {
                return m.call(req);
            } catch (Exception e) {
                e.printStackTrace();
                return Reply.fail("خطأ في الخادم: " + e);
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            String lower = path.toLowerCase().replaceAll("/+$", "");
            boolean action = lower.equals("app/action") || lower.equals("app/black/action") || lower.equals("app/black/action1");
            if (ex.getRequestMethod().equalsIgnoreCase("POST") && action) {
                Map<String, State.Upload> files = new LinkedHashMap<>();
                String text = "";
                String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                byte[] body = ex.getRequestBody().readAllBytes();
                int b = ctype.indexOf("boundary=");
                if (b >= 0) {
                    for (Part p : multipart(body, ctype.substring(b + 9).replace("\"", "").trim())) {
                        if (p.filename != null) {
                            synchronized (state) { files.put(p.name, state.addImage(p.filename, p.type, p.data)); }
                        } else if (p.name.equals("text")) {
                            text = new String(p.data, StandardCharsets.UTF_8).trim();
                        }
                    }
                } else { // also accept a urlencoded form
                    Map<String, String> q = query(new String(body, StandardCharsets.UTF_8));
                    text = q.getOrDefault("text", "");
                }
                String plain = cipher.decrypt(text);
                Map<String, Object> reply = plain.isEmpty() ? Reply.fail("طلب غير صالح") : call(plain, files);
                send(ex, 200, "text/plain; charset=utf-8", cipher.encrypt(Json.write(reply)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Raw raw = Raw.notFound();
            if (action) {
                Map<String, String> params = parse(cipher.decrypt(rawParam(ex.getRequestURI().getRawQuery(), "text")));
                Page p = getMethods.get(params.getOrDefault("method", ""));
                if (p != null) synchronized (state) { raw = p.get(new Request(state, params.get("method"), params, Map.of())); }
            } else {
                for (Map.Entry<String, Page> e : pages.entrySet()) {
                    if (e.getKey().isEmpty() ? lower.isEmpty() : lower.startsWith(e.getKey())) {
                        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
                        params.put("path", path);
                        synchronized (state) { raw = e.getValue().get(new Request(state, path, params, Map.of())); }
                        break;
                    }
                }
            }
            send(ex, raw.status(), raw.type(), raw.body());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** "method=m&&&k=v&&&…": empty pieces skipped, split on the first "=". */
    static Map<String, String> parse(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String piece : text.split("&&&")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            if (eq < 0) m.put(piece, ""); else m.put(piece.substring(0, eq), piece.substring(eq + 1));
        }
        return m;
    }

    /** The raw (not URL-decoded) value of one query parameter: the encrypted text is URL-safe Base64 sent as is. */
    private static String rawParam(String query, String key) {
        if (query == null) return "";
        for (String kv : query.split("&")) if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        return "";
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- multipart/form-data ----

    private record Part(String name, String filename, String type, byte[] data) {}

    private static java.util.List<Part> multipart(byte[] body, String boundary) {
        java.util.List<Part> parts = new java.util.ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // the CRLF before a delimiter belongs to it
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd >= 0 && hEnd + 4 <= end) {
                int dStart = hEnd + 4;
                String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
                String name = headerParam(headers, "name"), filename = headerParam(headers, "filename"), type = null;
                for (String h : headers.split("\r\n"))
                    if (h.toLowerCase().startsWith("content-type:")) type = h.substring(13).trim();
                byte[] data = java.util.Arrays.copyOfRange(body, dStart, end);
                if (name != null) parts.add(new Part(name, filename, type, data));
            }
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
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
}
