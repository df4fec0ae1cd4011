/*
 * StubHost: the front for the stand-ins of outside servers (not a real server of anyone's). One
 * HTTPS listener on 127.0.0.1:443 and one HTTP listener on 127.0.0.1:80 hand each request to the
 * stand-in registered for its Host header and the longest matching path prefix; 404 otherwise.
 * The app's URLs stay as written: stubs/hosts points their names at 127.0.0.1
 * (-Djdk.net.hosts.file) and make-tls.sh makes the key served here and the trust store the app's
 * JVM is given (-Djavax.net.ssl.trustStore). Binding ports 80 and 443 needs root, as the CI and
 * the sessions have.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubHost {
    private static StubHost running;
    private final Map<String, Map<String, HttpHandler>> routes = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;

    /** Starts the front (once per JVM) with the key made by make-tls.sh at {@code keyStore}. */
    public static synchronized StubHost start(String keyStore) throws Exception {
        if (running == null) running = new StubHost(keyStore);
        return running;
    }

    /** The key store named by -Dstubs.tls.key (surefire and the start command set it). */
    public static StubHost start() throws Exception {
        return start(System.getProperty("stubs.tls.key", "target/stub-tls/stub-tls.p12"));
    }

    private StubHost(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", this::dispatch);
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
        }
    }

    /** Routes requests for {@code host} whose path starts with {@code pathPrefix} to {@code handler}. */
    public StubHost handle(String host, String pathPrefix, HttpHandler handler) {
        routes.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(pathPrefix, handler);
        return this;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        HttpHandler best = null;
        int bestLength = -1;
        for (Map.Entry<String, HttpHandler> e : routes.getOrDefault(host, Map.of()).entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        try {
            if (best != null) best.handle(ex);
            else send(ex, 404, "text/plain", ("no stand-in for " + host + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Writes a whole response; for stand-ins to share. */
    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
