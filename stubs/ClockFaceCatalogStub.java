/*
 * ClockFaceCatalogStub: a stand-in for the clock-face catalogue on the app's data server (not a real
 * server of anyone's). The app asks net/ServerConfig for "server_data/clock_faces/..." paths, which it
 * fetches as https://data-server.example/api/clock_faces/...; this stand-in registers only that
 * prefix on StubHost (the plugin catalogue on the same host is another stand-in's).
 *
 * It serves the files it holds under stubs/clock_faces/: index.json and, for each face, the config
 * JSON the index names. Each face's preview JPEG is drawn at start from that face's own config (its
 * bgColor, and a ring and a hand in its first element's colour). Tests may put a file (a new or
 * changed face) and read how often a path was served.
 *
 * Start: ClockFaceCatalogStub.register(StubHost.start()); the folder is -Dstubs.clockfaces
 * (default stubs/clock_faces, relative to the project root).
 */
import com.sun.net.httpserver.HttpExchange;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class ClockFaceCatalogStub {
    static final String HOST = "data-server.example", PREFIX = "/api/clock_faces/";
    private static final Pattern COLOR = Pattern.compile("\"(bgColor|color)\"\\s*:\\s*\"#([0-9A-Fa-f]{6})\"");

    private final Map<String, byte[]> files = new ConcurrentHashMap<>(); // "classic/clockface.json" -> bytes
    private final Map<String, Integer> served = new ConcurrentHashMap<>();

    public static ClockFaceCatalogStub register(StubHost host) throws IOException {
        ClockFaceCatalogStub stub = new ClockFaceCatalogStub(Paths.get(System.getProperty("stubs.clockfaces", "stubs/clock_faces")));
        host.handle(HOST, PREFIX, stub::serve);
        return stub;
    }

    private ClockFaceCatalogStub(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                String rel = dir.relativize(p).toString().replace('\\', '/');
                byte[] bytes = Files.readAllBytes(p);
                files.put(rel, bytes);
                if (rel.endsWith("/clockface.json")) {
                    files.put(rel.replace("clockface.json", "preview.jpg"), drawPreview(new String(bytes, StandardCharsets.UTF_8)));
                }
            }
        }
    }

    /** Adds or replaces a file, e.g. put("classic/clockface.json", json) for a changed face. */
    public void put(String relPath, byte[] bytes) { files.put(relPath, bytes); }

    /** How many times a path under clock_faces/ (e.g. "index.json") was served. */
    public int served(String relPath) { return served.getOrDefault(relPath, 0); }

    private void serve(HttpExchange ex) throws IOException {
        String rel = ex.getRequestURI().getPath().substring(PREFIX.length());
        byte[] body = files.get(rel);
        if (!"GET".equals(ex.getRequestMethod()) || body == null) {
            StubHost.send(ex, 404, "text/plain", ("no such file: " + rel).getBytes(StandardCharsets.UTF_8));
            return;
        }
        served.merge(rel, 1, Integer::sum);
        StubHost.send(ex, 200, rel.endsWith(".jpg") ? "image/jpeg" : "application/json", body);
    }

    /** A 120x120 JPEG: the face's background, with a ring and a hand in its first element's colour. */
    private static byte[] drawPreview(String config) throws IOException {
        Color bg = Color.BLACK, fg = Color.WHITE;
        Matcher m = COLOR.matcher(config);
        boolean fgSeen = false;
        while (m.find()) {
            Color c = new Color(Integer.parseInt(m.group(2), 16));
            if (m.group(1).equals("bgColor")) bg = c;
            else if (!fgSeen) { fg = c; fgSeen = true; }
        }
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 120, 120);
        g.setColor(fg);
        g.setStroke(new BasicStroke(4));
        g.drawOval(20, 20, 80, 80);
        g.drawLine(60, 60, 60, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
