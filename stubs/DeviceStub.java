/*
 * DeviceStub: a stand-in for the networked display-clock device ("the device") that the app controls.
 * The tests use it in-process (DeviceStub.start(port)), and the README's run command starts it as
 * `java stubs/DeviceStub.java <port>`. It binds loopback only (127.0.0.1, or another 127.x address a
 * test names) and keeps all state in memory, so nothing survives a restart.
 *
 * It is not the device firmware. It was written only from the app's callers: what the app sends and
 * what it reads back (shared/data/model/DeviceApiImpl.kt, data/remote/*.kt, the @Serializable
 * response models, and /work/shared/device-api.md). Every answer comes from the stub's own state:
 * what was saved is what is read back, and what was uploaded is what is reported (sizes, SHA-256).
 * It uses only the JDK: a small JSON reader/writer and a single-part multipart reader are built in.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DeviceStub {
    // Screenshot / RAW565 frame: a 12-byte header then 240x240 RGB565 pixels. The layout is the one
    // the app itself builds in android/upload/ImageProcessor.bitmapToRaw565Payload and checks in
    // android/features/ScreenshotViewModel: "GT56", width u16 LE, height u16 LE, payload length
    // u32 LE (115200); each pixel little-endian (low byte first). 115212 bytes in all.
    static final int W = 240, H = 240, FRAME = W * H * 2, HDR = 12;
    static final long FS_TOTAL = 3L << 20, HEAP_SIZE = 327_680, STAGE_SIZE = 0x1E0000;
    static final int MAX_ACTIVE_PLUGINS = 3, MAX_DOWNLOADED_FACES = 10, DEFAULT_FACES = 10;
    // Tag the app's extractFirmwareBinMeta (presentation/viewmodel/DeviceViewModelKt.kt) looks for.
    static final String FW_META = "SOLLETRO_FW_META:";
    static final List<String> COMMITTING = List.of("STAGED_READY", "BOOT_REQUESTED_UPDATER",
            "UPDATER_RUNNING", "APP0_REWRITTEN", "BOOT_REQUESTED_MAIN", "FILESYSTEM_RESTORED");

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom rnd = new SecureRandom();
    private final long bootMs = System.currentTimeMillis();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final String deviceId;
    private String fwVersion = "1.0.0"; // firmware survives a factory reset
    private long fwBuild = 100;

    // ---- state below is rebuilt by reset() (start-up and factory reset) ----
    private String pendingCode, lastCode;
    private List<String> tokens;
    private Map<String, Object> settings;
    private String mode, pluginId, pomodoro;
    private boolean gifPaused;
    private long minFreeHeap;
    private List<Map<String, Object>> logs;
    private boolean alarmsOn;
    private Map<Long, Map<String, Object>> alarms;
    private long nextAlarmId;
    private byte[] gif, image, drawing, notifIcon, npArt;
    private String imageFormat, gifLastError, gifLastUploadError, npArtKey;
    private boolean gifFailed, gifUploadOk, gifFileValid, swap565, swapJpeg;
    private long gifFailCount, gifW, gifH, gifSpeed, gifLoop, heapBeforeOpen, heapAfterOpen;
    private Map<String, byte[]> slides;
    private Map<String, Object> slideshow, np, lastNotification, lastFriend, customClock;
    private List<Map<String, Object>> npLog;
    private String npPref, npActiveSource, npBlock;
    private long npUpdatedMs;
    private Map<String, Plugin> plugins;
    private Map<String, Face> faces;
    private Map<String, Map<String, Object>> faceThemes;
    private String activeFaceSource, activeFaceId;
    private String suState, suFilename, suSha, suError, lastFromVersion, lastToVersion;
    private long suExpected, lastFromBuild, lastToBuild;
    private boolean suComplete, suLastOk;
    private ByteArrayOutputStream suBuf;

    private static final class Plugin {
        Map<String, Object> manifest = new LinkedHashMap<>(), settings = new LinkedHashMap<>();
        boolean active;
        byte[] schema, preview, render;
    }

    private static final class Face {
        String name = "", version = "", author = "", config = "";
        byte[] preview;
    }

    private interface Handler { Resp handle(Req r) throws Exception; }

    private record Resp(int code, String type, byte[] body) {}

    /** Thrown by a handler to answer with an error status. */
    private static final class Reject extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Resp resp;
        Reject(Resp resp) { super(null, null, false, false); this.resp = resp; }
    }

    private record Req(String method, String path, Map<String, String> q, byte[] body, String ctype) {
        String q(String k) { return q.get(k); }
        String need(String k) {
            String v = q.get(k);
            if (v == null || v.isBlank()) throw new IllegalArgumentException("missing query parameter " + k);
            return v;
        }
        Map<String, Object> obj() { return jsonObject(body); }
    }

    // ================================================================ lifecycle

    private DeviceStub(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "device-stub");
            t.setDaemon(true);
            return t;
        });
        deviceId = "stub-" + sha256Hex(("DeviceStub:" + server.getAddress().getPort()).getBytes(UTF_8)).substring(0, 12);
        reset();
        registerRoutes();
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts a stub on 127.0.0.1:port (0 = ephemeral). */
    public static DeviceStub start(int port) throws IOException { return new DeviceStub("127.0.0.1", port); }

    /** Starts a stub on another loopback address, e.g. 127.0.0.23:80 where discovery's subnet scan looks. */
    public static DeviceStub start(String loopbackHost, int port) throws IOException {
        if (!InetAddress.getByName(loopbackHost).isLoopbackAddress()) throw new IllegalArgumentException("loopback only");
        return new DeviceStub(loopbackHost, port);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- read accessors for tests ----
    /** The last pairing code the device displayed (printed on stdout), or "" if none yet. */
    public synchronized String pairingCode() { return lastCode; }
    /** The tokens the device has issued by pairing. */
    public synchronized List<String> tokens() { return new ArrayList<>(tokens); }
    /** A copy of the settings object GET /api/settings returns. */
    public synchronized Map<String, Object> settings() { return new LinkedHashMap<>(settingsView()); }
    public synchronized byte[] gifBytes() { return gif == null ? null : gif.clone(); }
    public synchronized byte[] imageBytes() { return image == null ? null : image.clone(); }
    /** The last friend text or letter the device was told to show ({"from":..,"text":..} / {"from":..,"type":..}). */
    public synchronized Map<String, Object> lastFriend() { return lastFriend == null ? null : new LinkedHashMap<>(lastFriend); }
    public synchronized String firmwareVersion() { return fwVersion; }
    public synchronized String currentMode() { return mode; }
    /** Installed screen plugins (ids) and the active ones. */
    public synchronized List<String> pluginIds() { return new ArrayList<>(plugins.keySet()); }
    public synchronized List<String> activePlugins() { return activeIds(); }
    /** A plugin's settings as saved (null when not installed), and the render JSON it was sent. */
    public synchronized Map<String, Object> pluginSettings(String id) { Plugin p = plugins.get(id); return p == null ? null : new LinkedHashMap<>(p.settings); }
    public synchronized String pluginRender(String id) { Plugin p = plugins.get(id); return p == null || p.render == null ? null : new String(p.render, UTF_8); }
    public synchronized byte[] drawingBytes() { return drawing == null ? null : drawing.clone(); }
    public String deviceId() { return deviceId; }
    /** The stored alarms as GET /get_alarms lists them, and the alarm-system switch. */
    public synchronized List<Map<String, Object>> alarms() { return new ArrayList<>(alarms.values()); }
    public synchronized boolean alarmSystemEnabled() { return alarmsOn; }
    public synchronized List<Map<String, Object>> logs() { return new ArrayList<>(logs); }
    /** Uploaded slides keyed "index/variant", and the slideshow config last saved. */
    public synchronized Map<String, byte[]> slides() { return new LinkedHashMap<>(slides); }
    public synchronized Map<String, Object> slideshowConfig() { return new LinkedHashMap<>(slideshow); }
    /** Ids of the downloaded clock faces held, in install order. */
    public synchronized List<String> downloadedFaceIds() { return new ArrayList<>(faces.keySet()); }
    /** The face shown: its id (default_N or a downloaded id). */
    public synchronized String activeFaceId() { return activeFaceId; }
    /** The config JSON text a downloaded face was installed with, or null. */
    public synchronized String faceConfig(String id) { Face f = faces.get(id); return f == null ? null : f.config; }
    public synchronized byte[] facePreview(String id) { Face f = faces.get(id); return f == null || f.preview == null ? null : f.preview.clone(); }
    /** The last custom clock uploaded (POST /upload-custom-clock), or null. */
    public synchronized Map<String, Object> customClock() { return customClock == null ? null : new LinkedHashMap<>(customClock); }

    public static void main(String[] args) throws IOException {
        DeviceStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("DeviceStub listening on http://127.0.0.1:" + s.port() + " (device_id " + s.deviceId + ")");
    }

    private void reset() {
        pendingCode = lastCode = "";
        tokens = new ArrayList<>();
        // DeviceSettings (data/remote/DeviceSettings.kt) with its declared defaults, then the other
        // keys the app writes through /save_settings (weather, media, prayer) or other endpoints.
        settings = m("defaultFace", 0L, "animationType", 0L, "is24HourFormat", true, "mode_weather", true,
                "mode_currency", false, "mode_news", false, "mode_gif", true, "mode_qr", true, "iftarImsak", false,
                "prayer_on_home", false, "prayerCity", "", "colors", new LinkedHashMap<String, Object>(),
                "routineEnabled", false, "routineMode", "fast", "routineShuffle", false,
                "routineRandomClockFaces", false, "routineShowNotifications", true,
                "routineClockFaces", new ArrayList<Object>(), "routineBaseTime", 5L,
                "routineScreens", new ArrayList<Object>(), "availableRoutineScreens", new ArrayList<Object>(),
                "activePlugins", new ArrayList<Object>(), "contentOrder", new ArrayList<Object>(), "hourglass_theme", 0L,
                "weatherCity", "Istanbul", "weather_unit", 0L, "weather_show_humidity", true,
                "weather_show_wind", true, "weather_show_feels_like", true, "weather_display_mode", 0L,
                "weather_theme", 0L, "media_disp_mode", 0L, "media_screen_style", 0L, "karaoke_mode", false,
                "brightness", 128L, "language", "tr", "default_mode", "MODE_CLOCK");
        mode = "MODE_CLOCK"; pluginId = null; pomodoro = "IDLE"; gifPaused = false;
        minFreeHeap = Long.MAX_VALUE;
        logs = new ArrayList<>();
        alarmsOn = true; alarms = new LinkedHashMap<>(); nextAlarmId = 0;
        gif = image = drawing = notifIcon = npArt = null;
        imageFormat = gifLastError = gifLastUploadError = npArtKey = "";
        gifFailed = gifUploadOk = gifFileValid = false;
        swap565 = swapJpeg = true;
        gifFailCount = gifW = gifH = gifSpeed = gifLoop = heapBeforeOpen = heapAfterOpen = 0;
        slides = new LinkedHashMap<>();
        slideshow = m("interval", 10L, "transition", 0L, "count", 0L, "shuffle", 0L, "scaleUp", 0L);
        np = m("title", "", "artist", "", "album", "", "media_key", "", "source_id", "", "source_name", "",
                "position_ms", 0L, "duration_ms", 0L, "is_playing", false, "karaoke_line", "", "karaoke_next", "");
        lastNotification = lastFriend = customClock = null;
        npLog = new ArrayList<>(); npPref = "app"; npActiveSource = npBlock = ""; npUpdatedMs = -1;
        plugins = new LinkedHashMap<>(); faces = new LinkedHashMap<>(); faceThemes = new LinkedHashMap<>();
        activeFaceSource = "default"; activeFaceId = "default_1";
        suState = "IDLE"; suFilename = suSha = lastFromVersion = lastToVersion = ""; suError = null;
        suExpected = lastFromBuild = lastToBuild = 0; suComplete = suLastOk = false; suBuf = new ByteArrayOutputStream();
    }

    // ================================================================ HTTP plumbing

    private void on(String method, String path, Handler h) { routes.put(method + " " + path, h); }

    private void exchange(HttpExchange ex) {
        Resp r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Handler h = routes.get(method + " " + path);
            if (h == null) {
                boolean known = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path));
                r = known ? err(405, "method not allowed") : err(404, "not found: " + path);
            } else {
                Req req = new Req(method, path, query(ex.getRequestURI().getRawQuery()), body, ct == null ? "" : ct);
                synchronized (this) {
                    try {
                        r = h.handle(req);
                    } catch (Reject e) {
                        r = e.resp;
                    } catch (IllegalArgumentException e) { // bad input, including NumberFormatException
                        r = err(400, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            r = err(500, String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return q;
    }

    static Resp json(int code, Object o) { return new Resp(code, "application/json", toJson(o).getBytes(UTF_8)); }
    static Resp ok(Object o) { return json(200, o); }
    static Resp ok() { return ok(m("ok", true)); }
    static Resp err(int code, String msg) { return json(code, m("ok", false, "error", msg)); }
    static Reject reject(int code, String msg) { return new Reject(err(code, msg)); }

    private void log(String lvl, String msg) {
        logs.add(m("ts", System.currentTimeMillis() / 1000, "lvl", lvl, "msg", msg));
        if (logs.size() > 200) logs.remove(0);
    }

    /** Logs a state change and answers {"ok":true}. */
    private Resp done(String msg) {
        log("INFO", msg);
        return ok();
    }

    /** Stores an uploaded blob if it fits in the simulated file system (507 otherwise). */
    private Resp store(byte[] old, byte[] d, Consumer<byte[]> set, String what) {
        if (fsUsed() - len(old) + d.length > FS_TOTAL) {
            log("WARN", "upload refused, file system full: " + what);
            throw reject(507, "not enough space on device (" + (FS_TOTAL - fsUsed()) + " bytes free)");
        }
        set.accept(d);
        log("INFO", what + " stored (" + d.length + " bytes)");
        return ok(m("ok", true, "size", d.length));
    }

    // ================================================================ routes

    private void registerRoutes() {
        // ---- pairing ----
        on("GET", "/initiate_pairing", r -> {
            pendingCode = lastCode = String.format("%06d", rnd.nextInt(1_000_000));
            System.out.println("PAIRING CODE: " + pendingCode); // what the device shows on its screen
            log("INFO", "pairing started; code shown on screen");
            return ok(m("status", "pairing", "message", "pairing code shown on the device screen"));
        });
        on("GET", "/pair", r -> ok(m("code", pendingCode))); // DeviceApiImpl.getPairingCode (no caller)
        on("POST", "/pair", r -> {
            String code = str(r.obj().get("code"), "");
            if (code.isBlank()) return json(400, m("status", "error", "message", "missing code"));
            // "AUTO" is what DeviceViewModel.beginAutoPair sends without showing a code first.
            boolean auto = code.equals("AUTO");
            if (!auto && (pendingCode.isEmpty() || !pendingCode.equals(code))) {
                log("WARN", "pairing rejected: invalid code");
                return json(401, m("status", "error", "message", "invalid code"));
            }
            String token = hex(randomBytes(16));
            tokens.add(token);
            pendingCode = "";
            log("INFO", "paired (" + (auto ? "auto" : "code") + ")");
            return ok(m("status", "success", "token", token, "device_id", deviceId, "message", "paired"));
        });

        // ---- settings ----
        on("GET", "/api/settings", r -> ok(settingsView()));
        on("GET", "/get_clock_face_colors", r -> ok(settingsView())); // legacy settings read
        on("POST", "/save_settings", r -> saveSettings(r, "save_settings"));
        on("POST", "/api/update_settings", r -> saveSettings(r, "update_settings"));
        on("GET", "/reset_colors", r -> {
            long face = Long.parseLong(r.need("clock_face"));
            colors().keySet().removeIf(k -> k.startsWith("face" + face + "_")); // that face's colours only
            return done("colors reset (clock_face=" + face + ")");
        });
        on("POST", "/api/brightness", r -> {
            long b = num(r.obj().get("brightness"), "brightness");
            if (b < 0 || b > 255) throw new IllegalArgumentException("brightness must be 0..255");
            settings.put("brightness", b);
            return done("brightness " + b);
        });
        on("GET", "/api/weather_settings", r -> {
            Map<String, Object> w = new LinkedHashMap<>();
            for (String k : List.of("weatherCity", "weather_unit", "weather_show_humidity", "weather_show_wind",
                    "weather_show_feels_like", "mode_weather", "weather_display_mode", "weather_theme"))
                w.put(k, settings.get(k));
            // The stub has no weather source, so the current values are empty.
            return ok(with(w, "currentTemp", 0L, "currentDesc", "", "currentHumidity", 0L, "currentWindSpeed", 0.0,
                    "currentFeelsLike", 0L, "forecastDays", List.of(), "hourlySlots", List.of()));
        });
        on("POST", "/api/upload_lang", r -> {
            Map<String, Object> o = r.obj();
            String code = str(o.get("code"), "");
            if (code.isBlank() || !(o.get("days") instanceof List<?> days) || days.size() != 7)
                throw new IllegalArgumentException("expected code and 7 day names");
            settings.put("language", code);
            return done("language file uploaded: " + code);
        });
        on("POST", "/api/factory_reset", r -> {
            reset();
            return done("factory reset");
        });

        // ---- stats / info ----
        on("GET", "/api/stats", r -> ok(stats()));
        on("GET", "/api/ping", r -> ok(stats())); // read as DeviceStats by waitForGifUploadConfirmation
        on("GET", "/api/data", r -> ok(stats())); // DeviceStats fallback of getDeviceStats
        on("GET", "/data", r -> ok(m("freeMemory", freeHeap(), "uptime", uptimeMs() / 1000))); // DeviceData
        on("GET", "/api/device_info", r -> ok(m("device_type", "esp32_smartdisplay",
                "name", "PUCKS Smart Display (stub)", "device_id", deviceId, "version", fwVersion, "build", fwBuild,
                "free_heap", freeHeap(), "uptime_ms", uptimeMs(), "image_format", imageFormat,
                "gif_failed", gifFailed, "gif_last_error", gifLastError, "now_playing_title", np.get("title"),
                "now_playing_artist", np.get("artist"), "raw565_swap_bytes", swap565, "jpeg_swap_bytes", swapJpeg)));
        on("POST", "/api/debug/raw565_swap", r -> {
            swap565 = Boolean.parseBoolean(r.need("enabled"));
            return done("raw565_swap_bytes=" + swap565);
        });
        on("POST", "/api/debug/jpeg_swap", r -> {
            swapJpeg = Boolean.parseBoolean(r.need("enabled"));
            return done("jpeg_swap_bytes=" + swapJpeg);
        });
        on("GET", "/api/control", this::control);

        // ---- alarms ----
        on("GET", "/get_alarms", r -> ok(m("systemEnabled", alarmsOn, "alarms", new ArrayList<>(alarms.values()))));
        on("GET", "/save_alarm", this::saveAlarm);

        // ---- notifications / now playing / friends / logs ----
        on("POST", "/api/notification", r -> {
            lastNotification = r.obj();
            return done("notification from " + str(lastNotification.get("app_name"), "?"));
        });
        on("POST", "/upload_notif_icon", r -> store(notifIcon, jpeg(part(r)), d -> notifIcon = d, "notification icon"));
        on("POST", "/api/now_playing", this::nowPlaying);
        on("GET", "/api/now_playing_status", r -> ok(nowPlayingStatus()));
        on("GET", "/api/np_log", r -> {
            List<Object> out = new ArrayList<>();
            for (int i = npLog.size() - 1; i >= 0; i--) { // newest first; "ago" in seconds
                Map<String, Object> e = new LinkedHashMap<>(npLog.get(i));
                e.put("ago", (System.currentTimeMillis() - (Long) e.remove("at")) / 1000);
                out.add(e);
            }
            return ok(out);
        });
        on("POST", "/upload_now_playing_art", r -> {
            String key = r.q("mediaKey") != null ? r.q("mediaKey") : str(np.get("media_key"), "");
            return store(npArt, jpeg(part(r)), d -> { npArt = d; npArtKey = key; }, "now playing art for '" + key + "'");
        });
        on("POST", "/api/karaoke", r -> {
            Map<String, Object> o = r.obj();
            np.put("karaoke_line", str(o.get("line"), ""));
            np.put("karaoke_next", str(o.get("next"), ""));
            return done("karaoke line");
        });
        on("POST", "/api/set_source", r -> {
            String type = str(r.obj().get("type"), "");
            if (type.isBlank()) throw new IllegalArgumentException("missing type");
            npPref = type;
            return done("media source preference: " + npPref);
        });
        on("POST", "/api/friend_text", r -> {
            lastFriend = r.obj();
            return done("friend text from " + str(lastFriend.get("from"), "?"));
        });
        on("POST", "/api/friend_letter", r -> {
            lastFriend = r.obj();
            return done("friend letter from " + str(lastFriend.get("from"), "?") + " (" + str(lastFriend.get("type"), "") + ")");
        });
        on("GET", "/api/logs", r -> ok(new ArrayList<>(logs)));
        on("DELETE", "/api/logs", r -> {
            logs.clear();
            return ok();
        });

        // ---- screen plugins ----
        on("POST", "/upload_screen_plugin", r -> {
            Map<String, Object> man = jsonObject(part(r));
            String id = r.q("id") != null && !r.q("id").isBlank() ? r.q("id") : str(man.get("id"), "");
            if (id.isBlank()) throw new IllegalArgumentException("missing plugin id");
            plugins.computeIfAbsent(id, k -> new Plugin()).manifest = man; // re-upload keeps state
            log("INFO", "screen plugin uploaded: " + id);
            return ok(m("ok", true, "id", id));
        });
        on("POST", "/upload_screen_plugin_schema", r -> { Plugin p = plugin(r); return store(p.schema, jsonFile(part(r)), d -> p.schema = d, "plugin schema " + r.q("id")); });
        on("POST", "/upload_screen_plugin_render", r -> { Plugin p = plugin(r); return store(p.render, jsonFile(part(r)), d -> p.render = d, "plugin render " + r.q("id")); });
        on("POST", "/upload_screen_plugin_preview", r -> { Plugin p = plugin(r); return store(p.preview, part(r), d -> p.preview = d, "plugin preview " + r.q("id")); });
        on("GET", "/list_screen_plugins", r -> {
            List<Object> out = new ArrayList<>();
            plugins.forEach((id, p) -> out.add(m("id", id, "name", str(p.manifest.get("name"), id),
                    "description", str(p.manifest.get("description"), ""), "version", str(p.manifest.get("version"), ""),
                    "author", str(p.manifest.get("author"), ""), "isActive", p.active, "hasPreview", p.preview != null,
                    "hasSchema", p.schema != null, "settings", p.settings,
                    "display_mode", str(p.manifest.get("display_mode"), "content_only"),
                    "remote_control", p.manifest.get("remote_control") instanceof Map ? p.manifest.get("remote_control") : null)));
            return ok(m("plugins", out));
        });
        on("GET", "/activate_screen_plugin", r -> {
            Plugin p = plugin(r);
            String id = r.q("id");
            // Toggles: the app's detail button reads "Active - Deactivate" on an active plugin and only
            // calls this endpoint; InstallBuiltinPluginBody calls it only for an inactive plugin.
            if (p.active) {
                p.active = false;
                if (id.equals(pluginId)) pluginId = null;
                log("INFO", "screen plugin deactivated: " + id);
                return ok(m("ok", true, "id", id, "active", false));
            }
            if (activeIds().size() >= MAX_ACTIVE_PLUGINS) {
                log("WARN", "screen plugin activation refused (max_active_reached): " + id);
                return ok(m("ok", false, "error", "max_active_reached", "max_active", MAX_ACTIVE_PLUGINS));
            }
            p.active = true;
            log("INFO", "screen plugin activated: " + id);
            return ok(m("ok", true, "id", id, "active", true));
        });
        on("POST", "/delete_screen_plugin", r -> {
            String id = r.need("id");
            if (plugins.remove(id) == null) return err(404, "unknown plugin " + id);
            if (id.equals(pluginId)) { pluginId = null; mode = "MODE_CLOCK"; }
            return done("screen plugin deleted: " + id);
        });
        on("GET", "/get_plugin_settings", r -> ok(plugin(r).settings));
        on("POST", "/save_plugin_settings", r -> {
            Plugin p = plugin(r);
            r.obj().forEach((k, v) -> p.settings.put(k, v instanceof String ? v : toJson(v)));
            return done("plugin settings saved: " + r.q("id"));
        });
        on("GET", "/api/plugin/focus", r -> {
            if (!plugin(r).active) return err(409, "plugin not active");
            mode = "MODE_CUSTOM_SCREEN";
            pluginId = r.q("id");
            return done("plugin focused: " + pluginId);
        });

        // ---- clock faces ----
        on("GET", "/api/clock_faces", r -> {
            List<Object> dl = new ArrayList<>();
            faces.forEach((id, f) -> dl.add(m("id", id, "name", f.name, "version", f.version, "author", f.author,
                    "source", "downloaded", "has_preview", f.preview != null)));
            return ok(m("ok", true, "default_count", DEFAULT_FACES, "downloaded_limit", MAX_DOWNLOADED_FACES,
                    "active", m("source", activeFaceSource, "id", activeFaceId), "downloaded", dl));
        });
        on("POST", "/api/clock_faces/install", r -> {
            String id = r.need("id");
            if (isDefaultFace(id)) throw new IllegalArgumentException("cannot overwrite a built-in face");
            Map<String, Object> cfg = r.obj();
            if (!faces.containsKey(id) && faces.size() >= MAX_DOWNLOADED_FACES)
                return err(409, "downloaded clock face limit reached (" + MAX_DOWNLOADED_FACES + "); delete one first");
            Face f = faces.getOrDefault(id, new Face());
            return store(f.config.getBytes(UTF_8), r.body(), d -> {
                faces.put(id, f);
                f.config = new String(d, UTF_8);
                f.name = str(cfg.get("name"), "");
                f.version = str(cfg.get("version"), "");
                f.author = str(cfg.get("author"), "");
            }, "clock face " + id);
        });
        on("GET", "/api/clock_faces/preview", r -> {
            Face f = faces.get(r.need("id"));
            return f == null || f.preview == null ? err(404, "no preview") : new Resp(200, "image/jpeg", f.preview);
        });
        on("POST", "/api/clock_faces/preview", r -> {
            Face f = faces.get(r.need("id"));
            if (f == null) return err(404, "unknown clock face " + r.q("id"));
            return store(f.preview, part(r), d -> f.preview = d, "clock face preview " + r.q("id"));
        });
        on("POST", "/api/clock_faces/activate", r -> {
            String id = face(r.need("id"));
            activeFaceSource = isDefaultFace(id) ? "default" : "downloaded";
            activeFaceId = id;
            mode = "MODE_CLOCK";
            pluginId = null;
            return done("clock face activated: " + id);
        });
        on("POST", "/api/clock_faces/delete", r -> {
            String id = r.need("id");
            if (isDefaultFace(id)) throw new IllegalArgumentException("built-in faces cannot be deleted");
            if (faces.remove(id) == null) return err(404, "unknown clock face " + id);
            faceThemes.remove(id);
            if (id.equals(activeFaceId)) { activeFaceSource = "default"; activeFaceId = "default_1"; }
            return done("clock face deleted: " + id);
        });
        on("POST", "/api/clock_faces/settings", r -> {
            Map<String, Object> o = r.obj();
            String id = face(str(o.get("id"), ""));
            faceThemes.put(id, m("bg", str(o.get("bg"), ""), "color", str(o.get("color"), "")));
            return done("clock face theme saved: " + id);
        });
        on("POST", "/upload-custom-clock", r -> {
            customClock = r.obj();
            return done("custom clock uploaded: " + str(customClock.get("name"), str(customClock.get("id"), "")));
        });

        // ---- media ----
        on("POST", "/upload_gif", this::uploadGif);
        on("GET", "/api/gif_status", r -> {
            long fh = freeHeap();
            return ok(m("ok", true, "has_gif", gif != null, "gif_size", len(gif), "free_heap", fh,
                    "largest_free_block", fh * 6 / 10, "gif_failed", gifFailed, "fail_count", gifFailCount,
                    "last_error", gifLastError, "last_upload_error", gifLastUploadError,
                    "state", gif == null ? (gifFailCount > 0 ? "failed" : "none") : gifPlaying() ? "playing" : "uploaded",
                    "upload_ok", gifUploadOk, "file_valid", gifFileValid, "gif_open_ok", gif != null,
                    "gif_playing", gifPlaying(), "playback_verified", gifPlaying(), "heap_before_open", heapBeforeOpen,
                    "heap_after_open", heapAfterOpen, "gif_canvas_w", gifW, "gif_canvas_h", gifH,
                    "gif_open_blocked_by_heap", false));
        });
        on("POST", "/upload_image", r -> storeImage(jpeg(part(r)), "jpeg"));
        on("POST", "/upload_image_raw565", r -> {
            byte[] d = part(r);
            if (!(d.length == HDR + FRAME && new String(d, 0, 4, ISO_8859_1).equals("GT56")) && d.length != FRAME)
                throw new IllegalArgumentException("RAW565 must be " + (HDR + FRAME) + " bytes with a GT56 header or " + FRAME + " bytes");
            return storeImage(d, "raw565");
        });
        on("GET", "/api/media_status", r -> ok(m("ok", true, "has_image", image != null, "image_size", len(image))));
        on("POST", "/upload_slide", r -> {
            long idx = Long.parseLong(r.need("index"));
            String variant = r.q("variant") == null ? "base" : r.q("variant").toLowerCase(Locale.ROOT);
            if (idx < 0 || !(variant.equals("base") || variant.equals("hq")))
                throw new IllegalArgumentException("index must be >= 0 and variant base|hq");
            String key = idx + "/" + variant;
            return store(slides.get(key), jpeg(part(r)), d -> slides.put(key, d), "slide " + key);
        });
        on("POST", "/save_slideshow_config", r -> {
            Map<String, Object> o = r.obj();
            for (String k : List.of("interval", "transition", "count", "shuffle", "scaleUp"))
                if (o.containsKey(k)) slideshow.put(k, num(o.get(k), k));
            return done("slideshow config saved " + toJson(slideshow));
        });
        on("GET", "/delete_media", r -> {
            if (gif == null && image == null && slides.isEmpty()) return err(404, "no media"); // app accepts 404
            gif = image = null;
            slides.clear();
            imageFormat = "";
            gifW = gifH = 0;
            if (List.of("MODE_GIF", "MODE_IMAGE", "MODE_SLIDESHOW").contains(mode)) mode = "MODE_CLOCK";
            return done("media deleted");
        });
        on("POST", "/upload_drawing", r -> store(drawing, jpeg(part(r)), d -> drawing = d, "drawing"));
        on("GET", "/api/screenshot_raw565", r -> new Resp(200, "application/octet-stream", frame()));
        on("GET", "/screenshot", r -> new Resp(200, "application/octet-stream", frame()));

        // ---- self-update ----
        on("GET", "/api/self_update_precheck", r -> ok(m("ok", true, "mode", "fixed_updater", "state", suState,
                "running_partition", "app0", "updater_found", true, "updater_valid", true, "updater_repairing", false,
                "updater_addr", 0x10000L, "updater_size", 0x40000L, "stage_addr", 0x250000L, "stage_size", STAGE_SIZE,
                "app0_addr", 0x50000L, "app0_size", STAGE_SIZE, "flash_size", 8L << 20, "free_heap", freeHeap(),
                "will_erase_media", false, "requires_sha256", true, "firmware_version", fwVersion,
                "firmware_build", fwBuild, "marker", FW_META, "reason", null)));
        on("GET", "/api/self_update_status", r -> ok(suStatus()));
        on("POST", "/api/self_update_begin", r -> {
            long size = Long.parseLong(r.need("size"));
            String sha = r.need("sha256").toLowerCase(Locale.ROOT);
            if (size <= 0 || size > STAGE_SIZE) throw new IllegalArgumentException("size must be 1.." + STAGE_SIZE);
            if (!sha.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("sha256 must be 64 hex digits");
            suFilename = r.q("filename") == null || r.q("filename").isBlank() ? "firmware.bin" : r.q("filename");
            suExpected = size;
            suSha = sha;
            suBuf = new ByteArrayOutputStream();
            suState = "RECEIVING";
            suError = null;
            suComplete = false;
            log("INFO", "self-update begin: " + suFilename + " (" + size + " bytes)");
            return ok(suStatus());
        });
        on("POST", "/api/self_update_chunk", r -> {
            if (!suState.equals("RECEIVING")) return json(409, with(suStatus(), "ok", false, "error", "no update session"));
            long off = Long.parseLong(r.need("offset"));
            if (off != suBuf.size()) // chunks must arrive in order: offset == bytes written so far
                return json(409, with(suStatus(), "ok", false, "error", "offset mismatch: expected " + suBuf.size()));
            byte[] d = part(r);
            if (off + d.length > suExpected) return json(413, with(suStatus(), "ok", false, "error", "chunk exceeds expected size"));
            suBuf.write(d);
            return ok(m("ok", true, "written", (long) suBuf.size(), "expected_size", suExpected));
        });
        on("POST", "/api/self_update_finish", r -> {
            if (!suState.equals("RECEIVING")) return json(409, with(suStatus(), "ok", false, "error", "no update session"));
            if (suBuf.size() != suExpected)
                return json(400, with(suStatus(), "ok", false, "error", "size mismatch: written " + suBuf.size() + " of " + suExpected));
            byte[] data = suBuf.toByteArray();
            if (!sha256Hex(data).equals(suSha)) {
                suState = "ERROR";
                suError = "sha256 mismatch";
                log("WARN", "self-update rejected: sha256 mismatch");
                return json(400, with(suStatus(), "ok", false));
            }
            Object[] meta = fwMeta(data);
            lastFromVersion = fwVersion;
            lastFromBuild = fwBuild;
            fwVersion = meta != null && !((String) meta[0]).isEmpty() ? (String) meta[0] : bump(fwVersion);
            fwBuild = meta != null && (Long) meta[1] > 0 ? (Long) meta[1] : fwBuild + 1;
            lastToVersion = fwVersion;
            lastToBuild = fwBuild;
            suState = "COMPLETE"; // applied at once: no reboot is simulated
            suComplete = suLastOk = true;
            log("INFO", "self-update applied: " + lastFromVersion + " -> " + fwVersion + " build " + fwBuild);
            return ok(suStatus());
        });
        on("POST", "/api/self_update_cancel", r -> ok(clearSession("self-update cancelled")));
        on("POST", "/api/self_update_recover", r -> ok(clearSession("self-update recovered")));
    }

    // ================================================================ handlers

    @SuppressWarnings("unchecked")
    private Resp saveSettings(Req r, String via) {
        Map<String, Object> in = r.obj(), next = new LinkedHashMap<>();
        Object plug = null;
        Map<String, Object> colors = new LinkedHashMap<>(colors());
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getKey().equals("activePlugins")) plug = coerce(List.of(), e.getValue());
            // colours come as flat keys "face<N>_<part>" (saveDeviceColors) or inside "colors"; both are reported in "colors"
            else if (e.getKey().equals("colors")) colors.putAll((Map<String, Object>) coerce(colors, e.getValue()));
            else if (e.getKey().matches("face\\d+_\\w+")) colors.put(e.getKey(), e.getValue());
            else next.put(e.getKey(), coerce(settings.get(e.getKey()), e.getValue()));
        }
        next.put("colors", colors);
        settings.putAll(next); // merge: keys not sent keep their value
        if (plug instanceof List<?> ids) { // activePlugins mirrors plugin state, so writing it sets that state
            List<String> want = new ArrayList<>();
            for (Object o : ids) if (plugins.containsKey(String.valueOf(o)) && want.size() < MAX_ACTIVE_PLUGINS) want.add(String.valueOf(o));
            plugins.forEach((id, p) -> p.active = want.contains(id));
        }
        return done("settings saved via " + via + ": " + String.join(",", in.keySet()));
    }

    /** Brings a sent value to the type of the stored one (update_settings sends every value as text). */
    private static Object coerce(Object cur, Object v) {
        if (cur == null || cur instanceof String || v == null) return v;
        if (cur instanceof Boolean) {
            String s = String.valueOf(v).trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
            if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        } else if (cur instanceof Long) {
            if (v instanceof Long) return v;
            if (v instanceof Double d && d == Math.rint(d)) return d.longValue();
            if (v instanceof String s) return Long.parseLong(s.trim());
        } else if (cur instanceof Map || cur instanceof List) {
            Object o = v instanceof String s ? parseJson(s) : v;
            if (cur instanceof Map ? o instanceof Map : o instanceof List) return o;
        } else return v;
        throw new IllegalArgumentException("bad value " + toJson(v) + " for a " + cur.getClass().getSimpleName() + " setting");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> colors() { return (Map<String, Object>) settings.get("colors"); }

    private Map<String, Object> settingsView() { return with(new LinkedHashMap<>(settings), "activePlugins", activeIds()); }

    private Map<String, Object> stats() {
        long up = uptimeMs() / 1000, used = fsUsed();
        return m("device_id", deviceId, "free_heap", freeHeap(), "heap_size", HEAP_SIZE, "min_free_heap", minFreeHeap,
                "max_alloc_heap", freeHeap() * 6 / 10, "uptime_seconds", up, "uptime_minutes", up / 60, "wifi_rssi", -52,
                "fs_total", FS_TOTAL, "fs_used", used, "fs_free", FS_TOTAL - used, "fs_pct", used * 100 / FS_TOTAL,
                "has_gif", gif != null, "gif_size", len(gif), "uploads_in_progress", suState.equals("RECEIVING"),
                // host:port, so the reported address reaches the stub even off port 80
                "ip", "127.0.0.1" + (port() == 80 ? "" : ":" + port()), "ssid", "DeviceStub-LAN",
                "current_mode", mode, "current_plugin_id", pluginId,
                "weather_display_mode", settings.get("weather_display_mode"), "gif_playing", gifPlaying(),
                "pomodoro_state", pomodoro);
    }

    /** GET /api/control: ?btn=<action> or ?action=<action>&mode=<mode> (game= for start_game). */
    private Resp control(Req r) {
        if (r.q.containsKey("urlConfig") && !r.q.containsKey("action") && !r.q.containsKey("btn"))
            return done("prepare for self-update"); // DeviceApiImpl.prepareDeviceForSelfUpdate
        String action = r.q("action") != null ? r.q("action") : r.q("btn");
        String arg = r.q("mode") != null ? r.q("mode") : r.q("game");
        if (action == null || action.isBlank()) throw new IllegalArgumentException("missing action or btn");
        String home = mode; // modes below follow what the app's remote screen expects to see next
        switch (action) {
            case "set_mode" -> {
                home = arg(arg, action);
                if (home.equals("MODE_GIF")) gifPaused = false;
            }
            case "set_default_mode" -> settings.put("default_mode", arg(arg, action));
            case "set_clock_face" -> { // CustomClockViewModel sends "10" after /upload-custom-clock
                settings.put("defaultFace", Long.parseLong(arg(arg, action).trim()));
                home = "MODE_CLOCK";
            }
            case "set_language" -> settings.put("language", arg(arg, action));
            case "plugin_tap" -> { // payload "id" or "id#step"
                String id = arg(arg, action).split("#", 2)[0];
                if (!plugins.containsKey(id)) return err(404, "unknown plugin " + id);
                home = "MODE_CUSTOM_SCREEN";
                pluginId = id;
            }
            case "go_home" -> home = "MODE_CLOCK";
            case "open_menu" -> home = "MODE_MAIN_MENU";
            case "open_game_menu" -> home = "MODE_GAME_MENU";
            case "open_clock_menu" -> home = "MODE_CLOCK_MENU";
            case "weather_cycle" -> {
                settings.put("weather_display_mode", mode.equals("MODE_WEATHER") ? ((Long) settings.get("weather_display_mode") + 1) % 3 : 0L);
                home = "MODE_WEATHER";
            }
            case "gif_toggle" -> {
                gifPaused = mode.equals("MODE_GIF") && !gifPaused;
                home = "MODE_GIF";
            }
            case "pomodoro_cycle" -> {
                pomodoro = !mode.equals("MODE_POMODORO") ? "IDLE" : pomodoro.equals("RUNNING") ? "PAUSED" : "RUNNING";
                home = "MODE_POMODORO";
            }
            case "start_game" -> arg(arg, action);
            default -> { return err(400, "unknown action " + action); }
        }
        if (!home.equals(mode) || action.equals("set_mode")) {
            mode = home;
            if (!action.equals("plugin_tap")) pluginId = null;
        }
        log("INFO", "control: " + action + (arg == null ? "" : " " + arg));
        return ok(m("ok", true, "current_mode", mode));
    }

    private static String arg(String arg, String action) {
        if (arg == null || arg.isBlank()) throw new IllegalArgumentException(action + " needs mode=");
        return arg;
    }

    /** GET /save_alarm: ?system_enabled=, or one alarm (id -1 or missing = new; next id assigned). */
    private Resp saveAlarm(Req r) {
        if (r.q.containsKey("system_enabled") && !r.q.containsKey("hour")) {
            alarmsOn = Boolean.parseBoolean(r.q("system_enabled"));
            return done("alarm system " + (alarmsOn ? "enabled" : "disabled"));
        }
        long id = r.q("id") == null || r.q("id").isBlank() ? -1 : Long.parseLong(r.q("id"));
        Map<String, Object> a = id >= 0 ? alarms.get(id) : null;
        boolean isNew = a == null;
        if (isNew) {
            if (r.q("hour") == null || r.q("minute") == null) throw new IllegalArgumentException("new alarm needs hour and minute");
            if (id < 0) id = nextAlarmId;
            nextAlarmId = Math.max(nextAlarmId, id + 1);
            a = m("enabled", true, "hour", 0L, "minute", 0L, "label", "", "repeatMask", 0L, "animationId", 0L,
                    "displayDurationSec", 30L, "id", id);
        }
        Map<String, Object> n = new LinkedHashMap<>(a);
        if (r.q("enabled") != null) n.put("enabled", Boolean.parseBoolean(r.q("enabled")));
        if (r.q("label") != null) n.put("label", r.q("label"));
        String[][] nums = {{"hour", "hour", "23"}, {"minute", "minute", "59"}, {"repeatMask", "repeatMask", "127"},
                {"animationId", "animationId", "1000"}, {"durationSec", "displayDurationSec", "86400"}};
        for (String[] k : nums) {
            if (r.q(k[0]) == null) continue;
            long v = Long.parseLong(r.q(k[0]));
            if (v < 0 || v > Long.parseLong(k[2])) throw new IllegalArgumentException(k[0] + " out of range 0.." + k[2]);
            n.put(k[1], v);
        }
        alarms.put(id, n);
        log("INFO", "alarm " + (isNew ? "added" : "updated") + " id=" + id + " " + n.get("hour") + ":" + n.get("minute"));
        return ok(m("ok", true, "id", id));
    }

    private Resp nowPlaying(Req r) {
        Map<String, Object> o = r.obj();
        String action = str(o.get("action"), "update"), src = str(o.get("source_id"), "android_app");
        // Updates from the phone are refused while another source is preferred (/api/set_source);
        // MediaNotificationService reacts to last_block_reason "app_not_preferred" by sending type "app".
        boolean blocked = !(npPref.isEmpty() || npPref.equals("app") || npPref.equals("auto"));
        npLog.add(m("sid", src, "action", action, "title", str(o.get("title"), ""), "result", blocked ? "blocked" : "ok",
                "at", System.currentTimeMillis()));
        if (npLog.size() > 30) npLog.remove(0);
        if (blocked) {
            npBlock = "app_not_preferred";
            return ok(m("ok", false, "error", npBlock));
        }
        npBlock = "";
        for (String k : List.of("title", "artist", "album", "media_key", "source_id", "source_name"))
            if (o.containsKey(k)) np.put(k, str(o.get(k), ""));
        for (String k : List.of("position_ms", "duration_ms"))
            if (o.get(k) instanceof Number n) np.put(k, n.longValue());
        np.put("is_playing", o.get("is_playing") instanceof Boolean b ? b : !(action.equals("pause") || action.equals("stop")));
        npActiveSource = src;
        npUpdatedMs = uptimeMs();
        if (!action.equals("tick")) log("INFO", "now playing " + action + ": " + np.get("title"));
        return ok();
    }

    private Map<String, Object> nowPlayingStatus() {
        boolean ready = npArt != null && !npArtKey.isEmpty() && npArtKey.equals(np.get("media_key"));
        return m("ok", true, "title", np.get("title"), "artist", np.get("artist"), "album", np.get("album"),
                "source_id", np.get("source_id"), "source_name", np.get("source_name"), "updated_ms", Math.max(npUpdatedMs, 0),
                "position_ms", np.get("position_ms"), "duration_ms", np.get("duration_ms"), "is_playing", np.get("is_playing"),
                "preferred_source", npPref, "preferred_source_type", npPref, "active_source_id", npActiveSource,
                "media_disp_mode", settings.get("media_disp_mode"), "media_screen_style", settings.get("media_screen_style"),
                "style", settings.get("media_screen_style"), "karaoke", settings.get("karaoke_mode"),
                "has_artwork", npArt != null, "artwork_ready", ready, "artwork_media_key", npArtKey,
                "last_update_ms_ago", npUpdatedMs < 0 ? -1 : uptimeMs() - npUpdatedMs, "last_block_reason", npBlock,
                "art_url", "");
    }

    private Plugin plugin(Req r) {
        Plugin p = plugins.get(r.need("id"));
        if (p == null) throw reject(404, "unknown plugin " + r.q("id"));
        return p;
    }

    private String face(String id) {
        if (!isDefaultFace(id) && !faces.containsKey(id)) throw reject(404, "unknown clock face " + id);
        return id;
    }

    private List<String> activeIds() {
        List<String> ids = new ArrayList<>();
        plugins.forEach((id, p) -> { if (p.active) ids.add(id); });
        return ids;
    }

    private Resp uploadGif(Req r) {
        byte[] d = part(r);
        gifUploadOk = true;
        if (d.length < 13 || !new String(d, 0, 4, ISO_8859_1).equals("GIF8")) { // stored GIF is kept
            gifFileValid = false;
            gifFailCount++;
            gifLastUploadError = "not a GIF file (missing GIF8 header)";
            log("WARN", "GIF rejected: " + gifLastUploadError);
            return ok(m("ok", false, "upload_ok", true, "file_valid", false, "message", "", "error", gifLastUploadError));
        }
        store(gif, d, x -> gif = x, "GIF");
        gifFileValid = true;
        gifFailed = false;
        gifLastError = gifLastUploadError = "";
        gifW = (d[6] & 0xFF) | (d[7] & 0xFF) << 8; // logical screen size from the GIF header
        gifH = (d[8] & 0xFF) | (d[9] & 0xFF) << 8;
        gifSpeed = r.q("speed") == null ? 0 : Long.parseLong(r.q("speed"));
        gifLoop = r.q("loop") == null ? 0 : Long.parseLong(r.q("loop"));
        mode = "MODE_GIF";
        pluginId = null;
        gifPaused = false;
        heapAfterOpen = freeHeap();
        heapBeforeOpen = heapAfterOpen + 49_152;
        return ok(m("ok", true, "upload_ok", true, "file_valid", true, "message",
                "GIF stored (" + d.length + " bytes, " + gifW + "x" + gifH + ")", "error", ""));
    }

    private Resp storeImage(byte[] d, String format) {
        Resp res = store(image, d, x -> image = x, "image (" + format + ")");
        imageFormat = format;
        mode = "MODE_IMAGE";
        pluginId = null;
        return res;
    }

    private static byte[] jpeg(byte[] d) {
        if (d.length < 2 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xFF) != 0xD8)
            throw new IllegalArgumentException("not a JPEG file (missing FFD8 start marker)");
        return d;
    }

    private static byte[] jsonFile(byte[] d) {
        jsonObject(d);
        return d;
    }

    private Map<String, Object> clearSession(String why) {
        if (suState.equals("RECEIVING") || suState.equals("ERROR")) {
            suState = "IDLE";
            suBuf = new ByteArrayOutputStream();
            suExpected = 0;
            suSha = suFilename = "";
            suError = null;
            log("INFO", why);
        }
        return suStatus();
    }

    private Map<String, Object> suStatus() {
        boolean receiving = suState.equals("RECEIVING"), error = suState.equals("ERROR");
        return m("ok", true, "active", COMMITTING.contains(suState), "mode", "fixed_updater", "state", suState,
                "running_partition", "app0", "temporary_table", false, "normal_table", true,
                "written", (long) suBuf.size(), "expected_size", suExpected, "sha256", suSha,
                "firmware_version", fwVersion, "firmware_build", fwBuild, "complete", suComplete,
                "last_update_ok", suLastOk, "last_from_version", lastFromVersion, "last_from_build", lastFromBuild,
                "last_to_version", lastToVersion, "last_to_build", lastToBuild, "recoverable", receiving || error,
                "recommended_action", receiving ? "resume" : error ? "cancel" : "idle", "error", suError);
    }

    /** {version, build} from the SOLLETRO_FW_META: tag, read the way the app's extractFirmwareBinMeta does. */
    static Object[] fwMeta(byte[] data) {
        String s = new String(data, ISO_8859_1);
        int i = s.indexOf(FW_META);
        if (i < 0) return null;
        String after = s.substring(i + FW_META.length());
        int end = after.indexOf('\0');
        String cand = new String(after.substring(0, end >= 0 ? end : Math.min(after.length(), 512)).getBytes(ISO_8859_1), UTF_8);
        Matcher v = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"").matcher(cand);
        Matcher b = Pattern.compile("\"build\"\\s*:\\s*(\\d{1,9})").matcher(cand);
        return new Object[] {v.find() ? v.group(1) : "", b.find() ? Long.parseLong(b.group(1)) : 0L};
    }

    /** "1.0.9" -> "1.0.10", used when the uploaded image carries no metadata tag. */
    static String bump(String version) {
        Matcher mt = Pattern.compile("(\\d+)(\\D*)$").matcher(version);
        return mt.find() ? version.substring(0, mt.start()) + (Long.parseLong(mt.group(1)) + 1) + mt.group(2) : version + ".1";
    }

    // ================================================================ derived numbers

    private long uptimeMs() { return System.currentTimeMillis() - bootMs; }

    private boolean gifPlaying() { return gif != null && mode.equals("MODE_GIF") && !gifPaused; }

    private long freeHeap() {
        long fh = 196_608 - (gifPlaying() ? 49_152 : 0) - (suState.equals("RECEIVING") ? 16_384 : 0) - logs.size() * 32L;
        minFreeHeap = Math.min(minFreeHeap, fh);
        return fh;
    }

    private long fsUsed() {
        long n = len(gif) + len(image) + len(drawing) + len(notifIcon) + len(npArt);
        for (byte[] b : slides.values()) n += len(b);
        for (Plugin p : plugins.values()) n += len(p.schema) + len(p.preview) + len(p.render) + toJson(p.manifest).length();
        for (Face f : faces.values()) n += len(f.preview) + f.config.length();
        return n;
    }

    private static long len(byte[] b) { return b == null ? 0 : b.length; }

    private static boolean isDefaultFace(String id) {
        Matcher mt = Pattern.compile("default_(\\d{1,3})").matcher(id);
        return mt.matches() && Integer.parseInt(mt.group(1)) >= 1 && Integer.parseInt(mt.group(1)) <= DEFAULT_FACES;
    }

    /** GT56 frame: the stored RAW565 image in image mode, else a colour per mode with a centred white square. */
    private byte[] frame() {
        byte[] f = new byte[HDR + FRAME];
        f[0] = 'G'; f[1] = 'T'; f[2] = '5'; f[3] = '6';
        f[4] = (byte) W; f[5] = (byte) (W >> 8); f[6] = (byte) H; f[7] = (byte) (H >> 8);
        for (int i = 0; i < 4; i++) f[8 + i] = (byte) (FRAME >> (8 * i));
        if (mode.equals("MODE_IMAGE") && imageFormat.equals("raw565") && image != null) {
            System.arraycopy(image, image.length == FRAME ? 0 : HDR, f, HDR, FRAME);
            return f;
        }
        int bg = switch (mode) {
            case "MODE_CLOCK" -> 0x0010;
            case "MODE_GIF" -> 0x780F;
            case "MODE_IMAGE" -> 0x03EF;
            case "MODE_WEATHER" -> 0x041F;
            case "MODE_NOW_PLAYING" -> 0xF800;
            case "MODE_POMODORO" -> 0xFC00;
            case "MODE_CUSTOM_SCREEN" -> 0x07E0;
            default -> (mode.hashCode() * 0x9E37) & 0xFFFF;
        };
        int half = 20 + (int) ((Long) settings.get("brightness") * 60 / 255); // square grows with brightness
        for (int y = 0, o = HDR; y < H; y++)
            for (int x = 0; x < W; x++, o += 2) {
                int c = Math.abs(x - W / 2) < half && Math.abs(y - H / 2) < half ? 0xFFFF : bg;
                f[o] = (byte) c;
                f[o + 1] = (byte) (c >> 8);
            }
        return f;
    }

    // ================================================================ multipart

    /** Bytes of the single part named "upload": between the blank line after its headers and "\r\n--boundary". */
    private static byte[] part(Req r) {
        Matcher mt = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.ctype());
        if (!r.ctype().toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !mt.find())
            throw new IllegalArgumentException("expected multipart/form-data with a boundary");
        byte[] b = r.body();
        String boundary = mt.group(1).trim();
        int start = indexOf(b, ("--" + boundary).getBytes(ISO_8859_1), 0);
        int hdrEnd = start < 0 ? -1 : indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
        if (hdrEnd < 0) throw new IllegalArgumentException("malformed multipart body");
        if (!new String(b, start, hdrEnd - start, ISO_8859_1).contains("name=\"upload\""))
            throw new IllegalArgumentException("multipart part \"upload\" missing");
        int end = indexOf(b, ("\r\n--" + boundary).getBytes(ISO_8859_1), hdrEnd + 4);
        if (end < 0) throw new IllegalArgumentException("multipart closing boundary missing");
        return Arrays.copyOfRange(b, hdrEnd + 4, end);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ================================================================ small helpers

    /** Ordered map from key/value pairs (values may be null). */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    static Map<String, Object> with(Map<String, Object> base, Object... kv) {
        base.putAll(m(kv));
        return base;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonObject(byte[] b) {
        Object o = parseJson(new String(b, UTF_8));
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    static String str(Object o, String def) { return o == null ? def : o instanceof String s ? s : toJson(o); }

    static long num(Object o, String name) {
        if (o instanceof Number n) return n.longValue();
        if (o instanceof String s) return Long.parseLong(s.trim());
        throw new IllegalArgumentException(name + " must be a number");
    }

    private byte[] randomBytes(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return b; }

    static String hex(byte[] b) { return java.util.HexFormat.of().formatHex(b); }

    static String sha256Hex(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ================================================================ tiny JSON

    /** Objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double. */
    static Object parseJson(String s) {
        int[] i = {0};
        try {
            Object v = value(s, i);
            if (skip(s, i) != s.length()) throw new IllegalArgumentException("invalid JSON: trailing data at " + i[0]);
            return v;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("invalid JSON: unexpected end");
        }
    }

    private static int skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        return i[0];
    }

    private static void expect(String s, int[] i, char c) {
        if (s.charAt(skip(s, i)) != c) throw new IllegalArgumentException("invalid JSON: expected '" + c + "' at " + i[0]);
        i[0]++;
    }

    private static Object value(String s, int[] i) {
        char c = s.charAt(skip(s, i));
        if (c == '{' || c == '[') {
            i[0]++;
            Map<String, Object> o = new LinkedHashMap<>();
            List<Object> a = new ArrayList<>();
            char close = c == '{' ? '}' : ']';
            if (s.charAt(skip(s, i)) == close) { i[0]++; return c == '{' ? o : a; }
            while (true) {
                if (c == '{') {
                    skip(s, i);
                    String k = string(s, i);
                    expect(s, i, ':');
                    o.put(k, value(s, i));
                } else a.add(value(s, i));
                char d = s.charAt(skip(s, i));
                i[0]++;
                if (d == close) return c == '{' ? o : a;
                if (d != ',') throw new IllegalArgumentException("invalid JSON at " + (i[0] - 1));
            }
        }
        if (c == '"') return string(s, i);
        for (String lit : new String[] {"true", "false", "null"})
            if (s.startsWith(lit, i[0])) {
                i[0] += lit.length();
                return lit.equals("null") ? null : Boolean.valueOf(lit.equals("true"));
            }
        int st = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String n = s.substring(st, i[0]);
        try {
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid JSON value at " + st);
        }
    }

    private static String string(String s, int[] i) {
        expect(s, i, '"');
        StringBuilder sb = new StringBuilder();
        for (char c = s.charAt(i[0]++); c != '"'; c = s.charAt(i[0]++)) {
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(i[0]++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                default -> sb.append(e); // \" \\ \/
            }
        }
        return sb.toString();
    }

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null || o instanceof Double d && (d.isNaN() || d.isInfinite())) sb.append("null");
        else if (o instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray())
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            sb.append('"');
        } else if (o instanceof Map<?, ?> mp) {
            String sep = "{";
            for (Map.Entry<?, ?> e : mp.entrySet()) {
                sb.append(sep);
                sep = ",";
                write(sb, String.valueOf(e.getKey()));
                write(sb.append(':'), e.getValue());
            }
            sb.append(mp.isEmpty() ? "{}" : "}");
        } else if (o instanceof Collection<?> c) {
            String sep = "[";
            for (Object x : c) {
                write(sb.append(sep), x);
                sep = ",";
            }
            sb.append(c.isEmpty() ? "[]" : "]");
        } else sb.append(o); // Long, Integer, Double, Boolean
    }
}
