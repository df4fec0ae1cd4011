/*
 * EmojiImageStub: stands in for the two emoji image hosts the sticker market downloads from -
 * raw.githubusercontent.com (Noto Emoji PNGs, /googlefonts/noto-emoji/main/png/512/emoji_u<hex>.png)
 * and cdn.jsdelivr.net (OpenMoji PNGs, /gh/hfg-gmuend/openmoji@latest/color/618x618/<HEX>.png). For
 * a valid emoji codepoint it makes a tiny PNG once (a disc whose colour comes from the codepoint and
 * the set) and keeps it; anything else is 404.
 */
import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class EmojiImageStub {
    private static final Pattern NOTO = Pattern.compile("/googlefonts/noto-emoji/main/png/512/emoji_u([0-9a-f]{4,6})\\.png");
    private static final Pattern OPENMOJI = Pattern.compile("/gh/hfg-gmuend/openmoji@latest/color/618x618/([0-9A-F]{4,6})\\.png");

    private final Map<String, byte[]> made = new ConcurrentHashMap<>();

    public static EmojiImageStub register(StubHost host) {
        EmojiImageStub stub = new EmojiImageStub();
        host.handle("raw.githubusercontent.com", "/googlefonts/noto-emoji/", ex -> stub.serve(ex, "noto", NOTO))
            .handle("cdn.jsdelivr.net", "/gh/hfg-gmuend/openmoji", ex -> stub.serve(ex, "openmoji", OPENMOJI));
        return stub;
    }

    /** The PNG served for {@code set}/{@code codepoint}, or null if it was never asked for. */
    public byte[] served(String set, int codepoint) {
        return made.get(set + "/" + Integer.toHexString(codepoint));
    }

    private void serve(HttpExchange ex, String set, Pattern pattern) throws IOException {
        Matcher m = pattern.matcher(ex.getRequestURI().getPath());
        int cp = m.matches() ? Integer.parseInt(m.group(1), 16) : -1;
        if (cp < 0x2000 || !Character.isValidCodePoint(cp) || !Character.isDefined(cp)) {
            StubHost.send(ex, 404, "text/plain", "404: Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] png = made.computeIfAbsent(set + "/" + Integer.toHexString(cp), k -> draw(cp, set.equals("noto") ? 0 : 90));
        StubHost.send(ex, 200, "image/png", png);
    }

    private static byte[] draw(int codepoint, int shift) {
        int size = 24;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        int colour = java.awt.Color.HSBtoRGB(((codepoint * 37 + shift) % 360) / 360f, 0.7f, 0.95f);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2, dy = y - size / 2;
                if (dx * dx + dy * dy <= (size / 2 - 1) * (size / 2 - 1)) img.setRGB(x, y, colour);
            }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bos);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
