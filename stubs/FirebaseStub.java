/*
 * Stand-in for the anonymous sign-in service and the realtime database that ClaimPoster calls, for
 * this machine only: JDK code, state in memory. Start it with `java stubs/FirebaseStub.java PORT`
 * and point the app at it with -Djevadec.auth=http://127.0.0.1:PORT and the armed JSON's "db".
 * Answers POST /v1/accounts:signUp, POST /v1/token, POST and GET /jevadec/records.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseStub {
    private static final long TOKEN_SECONDS = 3600;

    private final HttpServer server;
    /** Id token to the time it expires, in ms. */
    private final Map<String, Long> idTokens = new LinkedHashMap<>();
    /**
     * Tokens and records live only in memory, so a restarted server forgets every token it issued,
     * unlike the real service.
     */
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, String> records = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        FirebaseStub stub = new FirebaseStub(Integer.parseInt(args[0]));
        System.out.println("FirebaseStub listening on http://127.0.0.1:" + stub.port());
    }

    public FirebaseStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("POST") && path.equals("/v1/accounts:signUp")) {
            // Any non-empty key is accepted here, while the real sign-in service rejects a key it
            // does not know.
            if (query(ex, "key").isEmpty()) { send(ex, 400, error("MISSING_API_KEY")); return; }
            String refresh = newToken();
            refreshTokens.add(refresh);
            send(ex, 200, "{\"idToken\":\"" + issueIdToken() + "\",\"refreshToken\":\"" + refresh
                    + "\",\"expiresIn\":\"" + TOKEN_SECONDS + "\"}");
        } else if (method.equals("POST") && path.equals("/v1/token")) {
            String refresh = field(body, "refresh_token");
            if (query(ex, "key").isEmpty() || !"refresh_token".equals(field(body, "grant_type"))
                    || !refreshTokens.contains(refresh)) {
                send(ex, 400, error("INVALID_REFRESH_TOKEN"));
                return;
            }
            send(ex, 200, "{\"id_token\":\"" + issueIdToken() + "\",\"refresh_token\":\"" + refresh
                    + "\",\"expires_in\":\"" + TOKEN_SECONDS + "\"}");
        } else if (path.equals("/jevadec/records.json") && method.equals("POST")) {
            // Only the id token's presence and expiry are checked. The real database evaluates its
            // security rules on every read and write, while this GET reads with no token at all.
            Long expires = idTokens.get(query(ex, "auth"));
            if (expires == null || expires < System.currentTimeMillis()) {
                send(ex, 401, error("Permission denied"));
                return;
            }
            // Keys here are random hex, so they carry no time order, unlike the real database's
            // push keys; GET lists records in insertion order.
            String key = "-" + newToken();
            records.put(key, body);
            System.out.println("FirebaseStub stored " + key + ": " + body);
            send(ex, 200, "{\"name\":\"" + key + "\"}");
        } else if (path.equals("/jevadec/records.json") && method.equals("GET")) {
            StringBuilder all = new StringBuilder("{");
            for (Map.Entry<String, String> e : records.entrySet()) {
                if (all.length() > 1) all.append(',');
                all.append('"').append(e.getKey()).append("\":").append(e.getValue());
            }
            send(ex, 200, all.append('}').toString());
        } else {
            send(ex, 404, error("Not found"));
        }
    }

    private String issueIdToken() {
        String token = newToken();
        idTokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return token;
    }

    private static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    private static String error(String message) { return "{\"error\":{\"message\":\"" + message + "\"}}"; }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** A string field of a flat JSON object, enough for the token request's two fields. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
