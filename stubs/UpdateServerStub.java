/*
 * UpdateServerStub: a stand-in for the update server the app reads its updates from, the GitLab
 * repository whose raw files hold the device firmware manifest and image and the Android app
 * manifest and APK (https://gitlab.com/example-owner/solletro-updates/-/raw/main/..., as
 * settings/GitLabFirmwareUpdateRepository and update/GitLabAndroidAppUpdateRepository call it).
 * It is not GitLab: it serves, by the same paths, only what it was given. Tests start it in-process
 * with UpdateServerStub.register(StubHost.start()) and publish releases into it; each manifest is
 * written from the file it describes (its size; the APK's SHA-256; the firmware's project, version
 * and build from its SOLLETRO_FW_META tag, the tag the device reads too). Uses only the JDK.
 */
import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServerStub {
    static final String HOST = "gitlab.com";
    static final String BASE = "/example-owner/solletro-updates/-/raw/main/";
    static final String FW_META = "SOLLETRO_FW_META:";

    private final Map<String, byte[]> files = new HashMap<>();

    /** Registers the server's paths on the front and returns the (empty) server. */
    public static UpdateServerStub register(StubHost host) {
        UpdateServerStub s = new UpdateServerStub();
        host.handle(HOST, BASE, s::serve);
        return s;
    }

    /**
     * Publishes a firmware image as the latest release: stores it under firmware/FILENAME and
     * writes firmware/manifest.json from it. Returns the manifest.
     */
    public synchronized String publishFirmware(String filename, byte[] bin, String releaseNotes) {
        String path = "firmware/" + filename;
        files.put(path, bin.clone());
        String tag = tag(bin);
        String manifest = json(new Object[] {
            "project", find(tag, "\"project\"\\s*:\\s*\"([^\"]*)\"", ""),
            "version", find(tag, "\"version\"\\s*:\\s*\"([^\"]*)\"", ""),
            "build", Long.parseLong(find(tag, "\"build\"\\s*:\\s*(\\d{1,9})", "0")),
            "min_android_version_code", Long.parseLong(find(tag, "\"min_android_version_code\"\\s*:\\s*(\\d{1,9})", "0")),
            "firmware_filename", filename,
            "firmware_path", path,
            "firmware_size_bytes", (long) bin.length,
            "release_notes", releaseNotes});
        files.put("firmware/manifest.json", manifest.getBytes(StandardCharsets.UTF_8));
        return manifest;
    }

    /** Publishes an APK as the latest app release under android/FILENAME and writes android/manifest.json. */
    public synchronized String publishApp(String filename, byte[] apk, String versionName, int versionCode) {
        String path = "android/" + filename;
        files.put(path, apk.clone());
        String manifest = json(new Object[] {
            "app_id", "com.solletro.android",
            "version_name", versionName,
            "version_code", (long) versionCode,
            "apk_path", path,
            "apk_filename", filename,
            "apk_size_bytes", (long) apk.length,
            "apk_sha256", sha256(apk),
            "min_android_sdk", 26L,
            "release_notes", "",
            "temporary_sideload_update", true});
        files.put("android/manifest.json", manifest.getBytes(StandardCharsets.UTF_8));
        return manifest;
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        if (!ex.getRequestMethod().equals("GET")) {
            StubHost.send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        byte[] body;
        synchronized (this) {
            body = files.get(path);
        }
        if (body == null) StubHost.send(ex, 404, "text/plain", ("404 File Not Found: " + path).getBytes(StandardCharsets.UTF_8));
        else StubHost.send(ex, 200, path.endsWith(".json") ? "application/json" : "application/octet-stream", body);
    }

    /** The JSON text after the SOLLETRO_FW_META: tag, up to a NUL or 512 bytes; "" without a tag. */
    static String tag(byte[] bin) {
        String s = new String(bin, StandardCharsets.ISO_8859_1);
        int i = s.indexOf(FW_META);
        if (i < 0) return "";
        String after = s.substring(i + FW_META.length());
        int end = after.indexOf('\0');
        return after.substring(0, end >= 0 ? end : Math.min(after.length(), 512));
    }

    private static String find(String text, String regex, String otherwise) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : otherwise;
    }

    private static String json(Object[] kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append('"').append(e.getKey()).append("\":");
            Object v = e.getValue();
            if (v instanceof String str) b.append('"').append(str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
            else b.append(v);
        }
        return b.append('}').toString();
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
