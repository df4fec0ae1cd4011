/*
 * DataServerStub: stand-in for the app's data server (https://data-server.example/api/..., see
 * net/ServerConfig), not a copy of anyone's server. It serves static files from its data root:
 * GET /api/<path> answers the file stubs/data-server/<path> (or one a test put there), so the screen
 * plugin catalogue plugins/index.json and the files its entries list (manifest, schema, preview,
 * render) are served as they lie, and other catalogues (clock faces) can be added as files.
 * Started in-process through the StubHost front: DataServerStub.register(StubHost.start()).
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataServerStub {
    public static final String HOST = "data-server.example";
    private final Path root;
    private final Map<String, byte[]> held = new ConcurrentHashMap<>();
    private final List<String> served = new ArrayList<>();

    private DataServerStub(Path root) { this.root = root.toAbsolutePath().normalize(); }

    /** Serves stubs/data-server (the working directory is the project's) on the data server's name. */
    public static DataServerStub register(StubHost host) { return register(host, Paths.get("stubs", "data-server")); }

    public static DataServerStub register(StubHost host, Path root) {
        DataServerStub stub = new DataServerStub(root);
        host.handle(HOST, "/api/", stub::serve);
        return stub;
    }

    /** Holds {@code body} at {@code path} (under the data root), over the folder's file if any. */
    public DataServerStub put(String path, String body) {
        held.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Paths asked for so far (under the data root), in order. */
    public synchronized List<String> served() { return new ArrayList<>(served); }

    private void serve(HttpExchange ex) throws IOException {
        String rel = ex.getRequestURI().getPath().substring("/api/".length());
        synchronized (this) { served.add(rel); }
        if (!ex.getRequestMethod().equals("GET")) {
            StubHost.send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = held.get(rel);
        Path file = root.resolve(rel).normalize();
        if (body == null && file.startsWith(root) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
        if (body == null) {
            StubHost.send(ex, 404, "text/plain", ("not found: " + rel).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = rel.endsWith(".json") ? "application/json"
                : rel.endsWith(".png") ? "image/png"
                : rel.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        StubHost.send(ex, 200, type, body);
    }
}
