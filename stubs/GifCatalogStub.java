/*
 * GifCatalogStub: stands in for the GIF catalogue services the app searches - GIPHY's search API
 * (api.giphy.com) and KLIPY's GIF API (api.klipy.com) - and for the hosts their GIF files come from
 * (media.giphy.com, static.klipy.com). It holds a small catalogue of tiny animated GIFs that it
 * makes at start (tests may add more), answers searches (every query word must occur in a GIF's
 * title or tags; paging by offset/page) and item look-ups from it, and serves the files.
 */
import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class GifCatalogStub {
    /** One catalogue entry; provider is "GIPHY" or "KLIPY". */
    public static final class Gif {
        final String provider, id, title, tags;
        final byte[] bytes;
        final int size;
        Gif(String provider, String id, String title, String tags, byte[] bytes, int size) {
            this.provider = provider; this.id = id; this.title = title; this.tags = tags; this.bytes = bytes; this.size = size;
        }
    }

    private final List<Gif> gifs = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    public static GifCatalogStub register(StubHost host) throws IOException {
        GifCatalogStub stub = new GifCatalogStub();
        String[][] seed = {
            {"GIPHY", "gcat1", "Cute cat blink", "cat kitten cute"},
            {"GIPHY", "gdog1", "Happy dog dance", "dog dance happy"},
            {"GIPHY", "gheart1", "Pixel heart", "pixel art heart love"},
            {"KLIPY", "kcat7", "Sleepy cat", "cat sleep night"},
            {"KLIPY", "kspace2", "Retro space", "retro space stars"},
            {"KLIPY", "kcoffee3", "Coffee steam", "coffee morning"},
        };
        int hue = 0;
        for (String[] s : seed) stub.add(s[0], s[1], s[2], s[3], makeGif(16, 16, 3, hue += 40));
        host.handle("api.giphy.com", "/v1/gifs/", stub::giphy)
            .handle("api.klipy.com", "/api/v1/", stub::klipy)
            .handle("media.giphy.com", "/media/", stub::file)
            .handle("static.klipy.com", "/gifs/", stub::file);
        return stub;
    }

    /** Adds a GIF to the catalogue of {@code provider}. */
    public GifCatalogStub add(String provider, String id, String title, String tags, byte[] gif) {
        int w = (gif[6] & 0xFF) | (gif[7] & 0xFF) << 8;
        gifs.add(new Gif(provider, id, title, tags, gif, w));
        return this;
    }

    /** The bytes of a catalogue GIF, as served. */
    public byte[] gifBytes(String id) {
        for (Gif g : gifs) if (g.id.equals(id)) return g.bytes;
        return null;
    }

    /** How many times the full file of {@code id} was downloaded (previews not counted). */
    public int downloads(String id) {
        return downloads.getOrDefault(id, 0);
    }

    private List<Gif> search(String provider, String query) {
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Gif> out = new ArrayList<>();
        for (Gif g : gifs) {
            if (!g.provider.equals(provider)) continue;
            String text = (g.title + " " + g.tags).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !text.contains(w)) all = false;
            if (all) out.add(g);
        }
        return out;
    }

    // GET /v1/gifs/search?q&limit&offset  |  GET /v1/gifs/{id}
    private void giphy(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String rest = ex.getRequestURI().getPath().substring("/v1/gifs/".length());
        if (!q.containsKey("api_key")) { StubHost.send(ex, 401, "application/json", json("{\"message\":\"No API key found in request.\"}")); return; }
        if (rest.equals("search")) {
            List<Gif> found = search("GIPHY", q.get("q"));
            int limit = Integer.parseInt(q.getOrDefault("limit", "25")), offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            List<Gif> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
            StringBuilder data = new StringBuilder();
            for (Gif g : page) data.append(data.length() == 0 ? "" : ",").append(giphyItem(g));
            StubHost.send(ex, 200, "application/json", json("{\"data\":[" + data + "],\"pagination\":{\"total_count\":" + found.size()
                + ",\"count\":" + page.size() + ",\"offset\":" + offset + "}}"));
            return;
        }
        for (Gif g : gifs) {
            if (g.provider.equals("GIPHY") && g.id.equals(rest)) {
                StubHost.send(ex, 200, "application/json", json("{\"data\":" + giphyItem(g) + "}"));
                return;
            }
        }
        StubHost.send(ex, 404, "application/json", json("{\"message\":\"Not Found\"}"));
    }

    // GET /api/v1/{key}/gifs/search?q&page&per_page  |  GET /api/v1/{key}/gifs/items?ids=a,b
    private void klipy(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        List<Gif> page;
        int pageNo = 1, perPage = 0;
        boolean hasNext = false;
        if (path.endsWith("/gifs/search")) {
            List<Gif> found = search("KLIPY", q.get("q"));
            pageNo = Integer.parseInt(q.getOrDefault("page", "1"));
            perPage = Integer.parseInt(q.getOrDefault("per_page", "24"));
            int from = Math.min((pageNo - 1) * perPage, found.size());
            page = found.subList(from, Math.min(from + perPage, found.size()));
            hasNext = from + perPage < found.size();
        } else if (path.endsWith("/gifs/items")) {
            page = new ArrayList<>();
            for (String id : q.getOrDefault("ids", "").split(","))
                for (Gif g : gifs) if (g.provider.equals("KLIPY") && g.id.equals(id)) page.add(g);
            perPage = page.size();
        } else {
            StubHost.send(ex, 404, "application/json", json("{\"result\":false}"));
            return;
        }
        StringBuilder data = new StringBuilder();
        for (Gif g : page) {
            String file = "{\"url\":\"https://static.klipy.com/gifs/" + g.id + ".gif\",\"width\":" + g.size + ",\"height\":" + g.size
                + ",\"size\":" + g.bytes.length + "}";
            String small = "{\"url\":\"https://static.klipy.com/gifs/" + g.id + "-sm.gif\"}";
            data.append(data.length() == 0 ? "" : ",").append("{\"id\":\"").append(g.id).append("\",\"slug\":\"").append(g.id)
                .append("\",\"title\":\"").append(g.title).append("\",\"file\":{\"hd\":{\"gif\":").append(file)
                .append("},\"sm\":{\"gif\":").append(small).append("}}}");
        }
        StubHost.send(ex, 200, "application/json", json("{\"result\":true,\"data\":{\"data\":[" + data + "],\"current_page\":" + pageNo
            + ",\"per_page\":" + perPage + ",\"has_next\":" + hasNext + "}}"));
    }

    // GET media.giphy.com/media/{id}/giphy.gif (200w.gif preview)  |  static.klipy.com/gifs/{id}.gif ({id}-sm.gif preview)
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (Gif g : gifs) {
            boolean original = path.equals("/media/" + g.id + "/giphy.gif") || path.equals("/gifs/" + g.id + ".gif");
            if (original || path.equals("/media/" + g.id + "/200w.gif") || path.equals("/gifs/" + g.id + "-sm.gif")) {
                if (original) downloads.merge(g.id, 1, Integer::sum);
                StubHost.send(ex, 200, "image/gif", g.bytes);
                return;
            }
        }
        StubHost.send(ex, 404, "text/plain", json("not found"));
    }

    private static String giphyItem(Gif g) {
        String media = "https://media.giphy.com/media/" + g.id;
        String img = "{\"url\":\"" + media + "/giphy.gif\",\"width\":\"" + g.size + "\",\"height\":\"" + g.size + "\",\"size\":\"" + g.bytes.length + "\"}";
        return "{\"id\":\"" + g.id + "\",\"title\":\"" + g.title + "\",\"url\":\"https://giphy.com/gifs/" + g.id
            + "\",\"username\":\"catalog\",\"images\":{\"original\":" + img + ",\"fixed_width\":{\"url\":\"" + media + "/200w.gif\"}}}";
    }

    private static byte[] json(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) out.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A looping GIF of {@code frames} frames, each a square of another hue moving across the picture. */
    public static byte[] makeGif(int w, int h, int frames, int hue) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int f = 0; f < frames; f++) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int bg = java.awt.Color.HSBtoRGB(hue / 360f, 0.6f, 0.9f), fg = java.awt.Color.HSBtoRGB((hue + 180) / 360f, 0.8f, 0.8f);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        img.setRGB(x, y, x >= f * w / frames && x < (f + 1) * w / frames && y > h / 4 && y < 3 * h / 4 ? fg : bg);
                ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
                IIOMetadata meta = writer.getDefaultImageMetadata(type, null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", "10");
                gce.setAttribute("transparentColorIndex", "0");
                root.appendChild(gce);
                if (f == 0) {
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    app.setUserObject(new byte[] {1, 0, 0});
                    apps.appendChild(app);
                    root.appendChild(apps);
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return bos.toByteArray();
    }
}
