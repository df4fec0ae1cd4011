/*
 * OpenMeteoStub: stand-in for open-meteo's geocoding (geocoding-api.open-meteo.com/v1/search) and
 * forecast (api.open-meteo.com/v1/forecast) APIs, not a copy of them. It holds a few places (name,
 * country, position, time zone, typical high/low and weather code); a search answers the places
 * whose name starts with the text asked, and a forecast is worked out for the nearest held place:
 * forecast_days days from today in that place's time zone, daily highs/lows drifting a degree a
 * day, hourly values following a day curve between them. Tests add places with place(...).
 * Started in-process through the StubHost front: OpenMeteoStub.register(StubHost.start()).
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenMeteoStub {
    /** One held place: its position, zone and the weather it usually has. */
    public record Place(String name, String country, double lat, double lon, String zone, int high, int low, int code) {}

    private final List<Place> places = new CopyOnWriteArrayList<>(List.of(
            new Place("Ankara", "Türkiye", 39.92, 32.85, "Europe/Istanbul", 24, 11, 1),
            new Place("İstanbul", "Türkiye", 41.01, 28.98, "Europe/Istanbul", 22, 15, 3),
            new Place("İzmir", "Türkiye", 38.42, 27.14, "Europe/Istanbul", 27, 17, 0),
            new Place("Erzurum", "Türkiye", 39.90, 41.27, "Europe/Istanbul", 15, 1, 71),
            new Place("Berlin", "Deutschland", 52.52, 13.40, "Europe/Berlin", 18, 9, 61)));

    public static OpenMeteoStub register(StubHost host) {
        OpenMeteoStub stub = new OpenMeteoStub();
        host.handle("geocoding-api.open-meteo.com", "/v1/search", stub::search);
        host.handle("api.open-meteo.com", "/v1/forecast", stub::forecast);
        return stub;
    }

    public OpenMeteoStub place(Place p) { places.add(p); return this; }

    /** The held place nearest to a position. */
    public Place nearest(double lat, double lon) {
        Place best = places.get(0);
        for (Place p : places) if (dist(p, lat, lon) < dist(best, lat, lon)) best = p;
        return best;
    }

    /** High of day {@code day} (0 = today) at a place, as the forecast gives it. */
    public int high(Place p, int day) { return p.high() + day; }

    public int low(Place p, int day) { return p.low() + day; }

    private static double dist(Place p, double lat, double lon) {
        return (p.lat() - lat) * (p.lat() - lat) + (p.lon() - lon) * (p.lon() - lon);
    }

    private void search(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String name = q.getOrDefault("name", "").trim().toLowerCase(Locale.forLanguageTag("tr"));
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        StringBuilder results = new StringBuilder();
        int n = 0;
        for (Place p : places) {
            if (name.isEmpty() || n >= count || !p.name().toLowerCase(Locale.forLanguageTag("tr")).startsWith(name)) continue;
            if (n++ > 0) results.append(',');
            results.append(String.format(Locale.ROOT,
                    "{\"name\":\"%s\",\"latitude\":%.2f,\"longitude\":%.2f,\"country\":\"%s\",\"timezone\":\"%s\"}",
                    p.name(), p.lat(), p.lon(), p.country(), p.zone()));
        }
        // open-meteo leaves "results" out when nothing matches
        String body = n == 0 ? "{\"generationtime_ms\":0.1}" : "{\"results\":[" + results + "]}";
        StubHost.send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void forecast(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("latitude"));
            lon = Double.parseDouble(q.get("longitude"));
        } catch (RuntimeException e) {
            StubHost.send(ex, 400, "application/json",
                    "{\"error\":true,\"reason\":\"latitude and longitude required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        Place p = nearest(lat, lon);
        LocalDate today = LocalDate.now(ZoneId.of(p.zone()));
        List<String> dates = new ArrayList<>(), hours = new ArrayList<>();
        List<Integer> highs = new ArrayList<>(), lows = new ArrayList<>(), codes = new ArrayList<>(), temps = new ArrayList<>(), hourCodes = new ArrayList<>();
        for (int d = 0; d < days; d++) {
            LocalDate date = today.plusDays(d);
            dates.add("\"" + date + "\"");
            highs.add(high(p, d));
            lows.add(low(p, d));
            codes.add(p.code());
            for (int h = 0; h < 24; h++) {
                hours.add(String.format(Locale.ROOT, "\"%sT%02d:00\"", date, h));
                // coldest at 04:00, warmest at 16:00
                double t = (1 - Math.cos((h - 4) * Math.PI / 12)) / 2;
                temps.add((int) Math.round(low(p, d) + t * (high(p, d) - low(p, d))));
                hourCodes.add(h >= 6 && h <= 20 ? p.code() : Math.min(p.code(), 1));
            }
        }
        String body = String.format(Locale.ROOT,
                "{\"latitude\":%.2f,\"longitude\":%.2f,\"timezone\":\"%s\",\"daily\":{\"time\":%s,\"temperature_2m_max\":%s,"
                        + "\"temperature_2m_min\":%s,\"weathercode\":%s},\"hourly\":{\"time\":%s,\"temperature_2m\":%s,\"weathercode\":%s}}",
                p.lat(), p.lon(), p.zone(), dates, highs, lows, codes, hours, temps, hourCodes);
        StubHost.send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
