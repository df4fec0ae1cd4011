/*
 * NewsStub: stand-in for the news sources the news plugin calls (not anyone's real server): the
 * RSS feeds listed in KATEGORI_RSS (HaberlerScreen.kt), served as RSS 2.0 made from the headlines
 * it is given per feed URL (404 for a feed it has none for), and gnews.io
 * /api/v4/top-headlines?category=&max=&apikey= answering from its articles per category for the
 * API keys it knows (401 otherwise, as GNews does).
 */
import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves canned news to the news plugin: register routes every FEED_HOSTS host and the gnews.io
 * path on the StubHost front, feed and gnewsArticle fill the stores the handlers read, and
 * gnewsKey lists the accepted keys. Feeds are looked up by host, path and query, without the
 * scheme.
 */
public class NewsStub {
    static final String[] FEED_HOSTS = {"www.trthaber.com", "www.cnnturk.com", "www.aa.com.tr", "www.hurriyet.com.tr",
            "www.webtekno.com", "shiftdelete.net", "www.bloomberght.com", "feeds.bbci.co.uk", "www.milliyet.com.tr"};

    private record Feed(String title, List<String> headlines) {}

    private final Map<String, Feed> feeds = new LinkedHashMap<>();
    private final Set<String> gnewsKeys = new HashSet<>();
    private final Map<String, List<String>> gnewsArticles = new LinkedHashMap<>();

    public static NewsStub register(StubHost host) {
        NewsStub s = new NewsStub();
        for (String h : FEED_HOSTS) host.handle(h, "/", s::rss);
        host.handle("gnews.io", "/api/v4/top-headlines", s::gnews);
        return s;
    }

    /** Serves an RSS feed at {@code url} (as the app lists it) with these headlines, newest first. */
    public synchronized NewsStub feed(String url, String channelTitle, String... headlines) {
        feeds.put(url.replaceFirst("^https?://", ""), new Feed(channelTitle, List.of(headlines)));
        return this;
    }

    public synchronized NewsStub gnewsKey(String key) { gnewsKeys.add(key); return this; }

    public synchronized NewsStub gnewsArticle(String category, String title) {
        gnewsArticles.computeIfAbsent(category, c -> new ArrayList<>()).add(title);
        return this;
    }

    private synchronized void rss(HttpExchange ex) throws java.io.IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String query = ex.getRequestURI().getRawQuery();
        Feed feed = feeds.get(host + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
        if (feed == null) { StubHost.send(ex, 404, "text/plain", "no such feed".getBytes(StandardCharsets.UTF_8)); return; }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(xml(feed.title)).append("</title><link>https://").append(host).append("/</link>");
        int i = 0;
        for (String h : feed.headlines) {
            x.append("<item><title>").append(xml(h)).append("</title><link>https://").append(host).append("/haber/").append(++i)
             .append("</link><description>").append(xml(h)).append("</description><pubDate>Mon, 01 Jan 2024 10:00:00 +0300</pubDate></item>");
        }
        StubHost.send(ex, 200, "application/rss+xml; charset=utf-8", x.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void gnews(HttpExchange ex) throws java.io.IOException {
        if (!gnewsKeys.contains(MarketDataStub.param(ex, "apikey"))) {
            MarketDataStub.json(ex, 401, "{\"errors\":[\"You did not provide an API key.\"]}");
            return;
        }
        String max = MarketDataStub.param(ex, "max");
        List<String> titles = gnewsArticles.getOrDefault(MarketDataStub.param(ex, "category"), List.of());
        titles = titles.subList(0, Math.min(titles.size(), max.isEmpty() ? 10 : Integer.parseInt(max)));
        StringBuilder a = new StringBuilder();
        for (String t : titles) {
            // Every article gets an empty description and the same fixed url, publishedAt and
            // source, unlike GNews, which gives each article its own.
            a.append(a.length() == 0 ? "" : ",").append("{\"title\":").append(MarketDataStub.q(t)).append(",\"description\":\"\"")
             .append(",\"url\":\"https://gnews.io/a\",\"publishedAt\":\"2024-01-01T10:00:00Z\",\"source\":{\"name\":\"GNews\"}}");
        }
        MarketDataStub.json(ex, 200, "{\"totalArticles\":" + titles.size() + ",\"articles\":[" + a + "]}");
    }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
