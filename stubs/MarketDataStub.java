/*
 * MarketDataStub: stand-in for the market data services the currency and stock plugins call
 * (not anyone's real server): open.er-api.com /v6/latest/USD (rates per 1 USD),
 * finans.truncgil.com /today.json (gold prices, Turkish number format),
 * query1.finance.yahoo.com /v1/finance/search and /v8/finance/chart/SYMBOL, and stooq.com
 * /q/d/l/?s=code.tr&i=d (daily CSV). Answers from the rates, gold prices and daily closes it is
 * told; unknown symbols get the services' "not found" answers.
 */
import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MarketDataStub {
    private final Map<String, Double> rates = new LinkedHashMap<>();
    private final Map<String, Double> gold = new LinkedHashMap<>();
    private final Map<String, Quote> yahoo = new LinkedHashMap<>();
    private final Map<String, List<Double>> stooq = new LinkedHashMap<>();

    private record Quote(String name, String currency, List<Double> closes) {}

    public static MarketDataStub register(StubHost host) {
        MarketDataStub s = new MarketDataStub();
        host.handle("open.er-api.com", "/v6/latest/", s::rates)
            .handle("finans.truncgil.com", "/today.json", s::gold)
            .handle("query1.finance.yahoo.com", "/v1/finance/search", s::search)
            .handle("query1.finance.yahoo.com", "/v8/finance/chart/", s::chart)
            .handle("stooq.com", "/q/d/l/", s::daily);
        return s;
    }

    /** Units of {@code code} per 1 USD. */
    public synchronized MarketDataStub rate(String code, double perUsd) { rates.put(code, perUsd); return this; }
    /** Selling price in TRY for a truncgil key such as "gram-altin". */
    public synchronized MarketDataStub gold(String key, double tryPrice) { gold.put(key, tryPrice); return this; }
    /** A Yahoo-listed symbol with its daily closes, oldest first (the last is the current price). */
    public synchronized MarketDataStub quote(String symbol, String name, String currency, double... closes) {
        yahoo.put(symbol.toUpperCase(Locale.US), new Quote(name, currency, list(closes))); return this;
    }
    /** A Stooq code such as "thyao.tr" with its daily closes, oldest first. */
    public synchronized MarketDataStub daily(String code, double... closes) { stooq.put(code.toLowerCase(Locale.US), list(closes)); return this; }

    private synchronized void rates(HttpExchange ex) throws java.io.IOException {
        String base = ex.getRequestURI().getPath().substring("/v6/latest/".length()).toUpperCase(Locale.US);
        Map<String, Double> all = new LinkedHashMap<>(rates);
        all.put("USD", 1.0);
        Double perBase = all.get(base);
        if (perBase == null) { json(ex, 404, "{\"result\":\"error\",\"error-type\":\"unsupported-code\"}"); return; }
        StringBuilder r = new StringBuilder();
        all.forEach((k, v) -> r.append(r.length() == 0 ? "" : ",").append(q(k)).append(':').append(v / perBase));
        json(ex, 200, "{\"result\":\"success\",\"base_code\":" + q(base) + ",\"rates\":{" + r + "}}");
    }

    private synchronized void gold(HttpExchange ex) throws java.io.IOException {
        StringBuilder b = new StringBuilder("{\"Update_Date\":" + q(LocalDate.now().toString()));
        gold.forEach((k, v) -> b.append(',').append(q(k)).append(":{\"Alış\":").append(q(turkish(v * 0.99)))
                .append(",\"Satış\":").append(q(turkish(v))).append(",\"Tür\":\"Altın\"}"));
        json(ex, 200, b + "}");
    }

    private synchronized void search(HttpExchange ex) throws java.io.IOException {
        String query = param(ex, "q").toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder();
        yahoo.forEach((sym, quote) -> {
            if (query.isEmpty() || !(sym.toLowerCase(Locale.ROOT).contains(query) || quote.name.toLowerCase(Locale.ROOT).contains(query))) return;
            b.append(b.length() == 0 ? "" : ",").append("{\"symbol\":").append(q(sym)).append(",\"longname\":").append(q(quote.name))
                .append(",\"quoteType\":\"EQUITY\",\"exchDisp\":").append(q(sym.endsWith(".IS") ? "Istanbul" : "NASDAQ"))
                .append(",\"currency\":").append(q(quote.currency)).append('}');
        });
        json(ex, 200, "{\"quotes\":[" + b + "],\"news\":[]}");
    }

    private synchronized void chart(HttpExchange ex) throws java.io.IOException {
        String sym = URLDecoder.decode(ex.getRequestURI().getPath().substring("/v8/finance/chart/".length()), StandardCharsets.UTF_8).toUpperCase(Locale.US);
        Quote quote = yahoo.get(sym);
        if (quote == null) {
            json(ex, 404, "{\"chart\":{\"result\":null,\"error\":{\"code\":\"Not Found\",\"description\":\"No data found, symbol may be delisted\"}}}");
            return;
        }
        int days = "5d".equals(param(ex, "range")) ? 5 : 22;
        List<Double> closes = quote.closes.subList(Math.max(0, quote.closes.size() - days), quote.closes.size());
        double price = closes.get(closes.size() - 1);
        double previous = closes.size() > 1 ? closes.get(closes.size() - 2) : price;
        String list = closes.toString().replace(" ", "");
        json(ex, 200, "{\"chart\":{\"result\":[{\"meta\":{\"symbol\":" + q(sym) + ",\"currency\":" + q(quote.currency)
                + ",\"regularMarketPrice\":" + price + ",\"previousClose\":" + previous + "},\"indicators\":{\"quote\":[{\"close\":"
                + list + "}]}}],\"error\":null}}");
    }

    private synchronized void daily(HttpExchange ex) throws java.io.IOException {
        List<Double> closes = stooq.get(param(ex, "s").toLowerCase(Locale.US));
        if (closes == null) { StubHost.send(ex, 200, "text/csv", "No data".getBytes(StandardCharsets.UTF_8)); return; }
        StringBuilder csv = new StringBuilder("Date,Open,High,Low,Close,Volume\n");
        LocalDate day = LocalDate.now().minusDays(closes.size());
        for (double c : closes) {
            day = day.plusDays(1);
            csv.append(day).append(',').append(c).append(',').append(c).append(',').append(c).append(',').append(c).append(",1000\n");
        }
        StubHost.send(ex, 200, "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<Double> list(double[] values) {
        List<Double> l = new ArrayList<>();
        for (double v : values) l.add(v);
        return l;
    }

    /** 2450.75 -> "2.450,75", the way the gold service writes prices. */
    private static String turkish(double v) { return String.format(Locale.forLanguageTag("tr-TR"), "%,.2f", v); }

    static String param(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return "";
        for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            if (p[0].equals(name)) return p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "";
        }
        return "";
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void json(HttpExchange ex, int status, String body) throws java.io.IOException {
        StubHost.send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
