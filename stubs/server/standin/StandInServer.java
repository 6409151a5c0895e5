/*
 * Stand-in for the app's back-end server (not available here): a small HTTP server on
 * 127.0.0.1 (default port 8787) that answers the app's API and messages calls from in-memory
 * state seeded from stubs/server/seed.json (system property standin.seed overrides the path).
 * Run it with `java standin.StandInServer [port]`, or call StandInServer.start(port) in-process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private static HttpServer server;
    private static ExecutorService executor;
    private static Api api;
    private static final boolean LOG = Boolean.getBoolean("standin.log");

    private StandInServer() {
    }

    /** A request with its body read as JSON, form or multipart fields, and the caller's token. */
    static final class Req {
        String method, path, token, fileName;
        Map<String, String> query = new HashMap<>();
        JSONObject body = new JSONObject();
        byte[] file;
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Starts the server once per JVM; a port already held by another instance is accepted. */
    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            Store store = new Store(System.getProperty("standin.seed", "stubs/server/seed.json"));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            executor = Executors.newFixedThreadPool(4, r -> {
                java.lang.Thread t = new java.lang.Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            http.createContext("/", StandInServer::serve);
            api = new Api(store);
            http.start();
            server = http;
        } catch (BindException e) {
            System.err.println("standin: port " + port + " is in use; assuming another stand-in serves it");
            if (executor != null) executor.shutdownNow();
            executor = null;
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot start: " + e, e);
        }
    }

    /** Stops the server; the next start reloads the seed with empty state. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
        api = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("standin: listening on http://127.0.0.1:" + port);
    }

    private static void serve(HttpExchange ex) {
        Resp resp;
        Req req = new Req();
        try {
            req.method = ex.getRequestMethod().toUpperCase(Locale.US);
            req.path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) req.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                String token = auth.substring(7).trim();
                req.token = token.isEmpty() || token.equals("null") ? null : token;
            }
            readBody(ex, req);
            Object spoof = req.body.opt("_method");
            if (req.method.equals("POST") && spoof instanceof String) req.method = ((String) spoof).toUpperCase(Locale.US);
            Api current = api;
            if (current == null) {
                resp = Api.error(503, "Server stopped.");
            } else {
                synchronized (current) {
                    resp = current.handle(req);
                }
            }
        } catch (BadRequest e) {
            resp = Api.error(400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = Api.error(500, "Server error: " + e);
        }
        if (LOG) System.out.println("standin: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + resp.status);
        try {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        } catch (Exception e) {
            System.err.println("standin: cannot answer: " + e);
        } finally {
            ex.close();
        }
    }

    static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    /** JSON, form (a[] keys gather into arrays) or multipart bodies, whatever the Content-Type claims. */
    private static void readBody(HttpExchange ex, Req req) throws Exception {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            raw = buf.toByteArray();
        }
        if (raw.length == 0) return;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase(Locale.US);
        if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!m.find()) throw new BadRequest("Multipart body without boundary.");
            readMultipart(raw, m.group(1), req);
            return;
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                req.body = new JSONObject(text);
            } catch (Exception e) {
                throw new BadRequest("Malformed JSON body.");
            }
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)), value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (key.endsWith("[]")) {
                key = key.substring(0, key.length() - 2);
                if (req.body.optJSONArray(key) == null) req.body.put(key, new JSONArray());
                req.body.getJSONArray(key).put(value);
            } else {
                req.body.put(key, value);
            }
        }
    }

    private static void readMultipart(byte[] raw, String boundary, Req req) throws Exception {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            int headersAt = start + 2;
            int contentAt = indexOf(raw, headerEnd, headersAt);
            if (contentAt < 0) break;
            String headers = new String(raw, headersAt, contentAt - headersAt, StandardCharsets.UTF_8);
            contentAt += headerEnd.length;
            int next = indexOf(raw, delim, contentAt);
            if (next < 0) break;
            byte[] content = Arrays.copyOfRange(raw, contentAt, Math.max(contentAt, next - 2));
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            if (fileName != null) {
                if (req.file == null || "resume".equals(name)) {
                    req.file = content;
                    req.fileName = fileName;
                }
            } else if (name != null) {
                req.body.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) if (data[i + k] != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }
}
