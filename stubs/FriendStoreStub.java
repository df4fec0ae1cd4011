/*
 * FriendStoreStub: stands in for the friends / session store server the app calls at
 * https://store.example (not a real server of anyone's): the file store under /api/store/
 * (get.php, exists.php, commit.php) and the sign-in endpoints under /api/auth/ that turn a
 * Google id token or an e-mailed code into a store session (google_login.php, email_start.php,
 * email_verify.php). Files are kept in memory as the app commits them: "create" and "update" are
 * both upserts, "delete" removes, content with encoding "base64" is stored decoded. A request with
 * a missing or unknown session token gets 401. Written from the app's callers (GitLabFriendApi,
 * PucksAuth, EmailAuth); JSON helpers are DeviceStub's. Start: FriendStoreStub.register(StubHost.start()).
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FriendStoreStub {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** session token -> account id */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** e-mail -> code sent and not yet used */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static FriendStoreStub register(StubHost host) {
        FriendStoreStub s = new FriendStoreStub();
        host.handle("store.example", "/api/store/", s::store);
        host.handle("store.example", "/api/auth/", s::auth);
        return s;
    }

    /** What the store holds at {@code path} as text, or null. */
    public String file(String path) {
        byte[] b = files.get(path);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The code last e-mailed to {@code email} (the real server mails it; this one prints it). */
    public String lastCode(String email) { return codes.get(email.trim().toLowerCase()); }

    private void store(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/commit.php") && "POST".equals(ex.getRequestMethod())) {
            Map<String, Object> body = DeviceStub.jsonObject(ex.getRequestBody().readAllBytes());
            if (!sessions.containsKey(String.valueOf(body.get("token")))) { json(ex, 401, DeviceStub.m("error", "invalid session")); return; }
            commit(ex, body);
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!sessions.containsKey(q.getOrDefault("token", ""))) { json(ex, 401, DeviceStub.m("error", "invalid session")); return; }
        byte[] content = files.get(q.getOrDefault("path", ""));
        if (content == null) { StubHost.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        if (path.endsWith("/get.php")) StubHost.send(ex, 200, "application/octet-stream", content);
        else if (path.endsWith("/exists.php")) json(ex, 200, DeviceStub.m("exists", true));
        else StubHost.send(ex, 404, "text/plain", new byte[0]);
    }

    @SuppressWarnings("unchecked")
    private void commit(HttpExchange ex, Map<String, Object> body) throws IOException {
        Map<String, byte[]> staged = new java.util.LinkedHashMap<>();
        List<String> deleted = new java.util.ArrayList<>();
        for (Object o : (List<Object>) body.getOrDefault("actions", List.of())) {
            Map<String, Object> a = (Map<String, Object>) o;
            String action = String.valueOf(a.get("action"));
            String filePath = DeviceStub.str(a.get("file_path"), "");
            if (filePath.isBlank()) { json(ex, 400, DeviceStub.m("error", "file_path missing")); return; }
            switch (action) {
                case "create", "update" -> {
                    String content = DeviceStub.str(a.get("content"), "");
                    staged.put(filePath, "base64".equals(a.get("encoding"))
                        ? Base64.getDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8));
                }
                case "delete" -> deleted.add(filePath);
                default -> { json(ex, 400, DeviceStub.m("error", "unknown action " + action)); return; }
            }
        }
        if (staged.isEmpty() && deleted.isEmpty()) { json(ex, 400, DeviceStub.m("error", "empty commit")); return; }
        // All actions of one commit land together.
        synchronized (files) {
            files.putAll(staged);
            deleted.forEach(files::remove);
        }
        json(ex, 200, DeviceStub.m("ok", true, "files", staged.size() + deleted.size()));
    }

    private void auth(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, Object> body = DeviceStub.jsonObject(ex.getRequestBody().readAllBytes());
        if (path.endsWith("/google_login.php")) {
            String sub = googleSub(DeviceStub.str(body.get("id_token"), ""));
            if (sub == null) { json(ex, 401, DeviceStub.m("error", "invalid id token")); return; }
            session(ex, "google:" + sub);
        } else if (path.endsWith("/email_start.php")) {
            String email = DeviceStub.str(body.get("email"), "").trim().toLowerCase();
            if (!email.contains("@")) { json(ex, 400, DeviceStub.m("error", "invalid email")); return; }
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(email, code);
            System.out.println("[store] sign-in code for " + email + ": " + code);
            json(ex, 200, DeviceStub.m("sent", true));
        } else if (path.endsWith("/email_verify.php")) {
            String email = DeviceStub.str(body.get("email"), "").trim().toLowerCase();
            String code = DeviceStub.str(body.get("code"), "");
            if (code.isEmpty() || !codes.remove(email, code)) { json(ex, 401, DeviceStub.m("error", "wrong or used code")); return; }
            session(ex, "email:" + email);
        } else {
            StubHost.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The token's subject, read from its payload; null when the token is not a three-part JWT with a sub. */
    private static String googleSub(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) return null;
        try {
            Map<String, Object> payload = DeviceStub.jsonObject(Base64.getUrlDecoder().decode(parts[1]));
            String sub = DeviceStub.str(payload.get("sub"), "");
            return sub.isBlank() ? null : sub;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void session(HttpExchange ex, String account) throws IOException {
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        sessions.put(token, account);
        json(ex, 200, DeviceStub.m("token", token, "user_id", account));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new java.util.HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(java.net.URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int status, Object o) throws IOException {
        StubHost.send(ex, status, "application/json", DeviceStub.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
