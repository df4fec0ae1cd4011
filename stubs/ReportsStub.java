/*
 * ReportsStub: a stand-in for the reports server (https://reports.example), which receives the
 * error reports of the app's "Hata Bildir" form (features/errorreport/ErrorReportRepository). It
 * is not that server: it was written only from the app's call, POST /api/reports/submit.php with
 * a JSON body {"source", "log", "meta": {"ts", "errorName", "severity", "origin"}}, of which the app
 * reads only the status (200 = delivered). It keeps every accepted report in memory, numbered in
 * arrival order, and refuses a body that is not such a report (400) or another method (405).
 *
 * It registers its handler with StubHost (the TLS front on 127.0.0.1:443 that stubs/hosts points
 * reports.example at): tests call ReportsStub.start(); run by hand, `javac -d target/stubs
 * stubs/*.java && java -cp target/stubs ReportsStub` (root, for port 443). JSON is read and written
 * with DeviceStub's small JSON helpers.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ReportsStub {
    static final String HOST = "reports.example", SUBMIT = "/api/reports/submit.php";

    private final List<Map<String, Object>> reports = new ArrayList<>();

    /** Starts StubHost if needed and serves the reports server's endpoint with a fresh, empty store. */
    public static ReportsStub start() throws Exception {
        ReportsStub stub = new ReportsStub();
        StubHost.start().handle(HOST, SUBMIT, stub::submit);
        return stub;
    }

    /** The accepted reports, oldest first, each as received plus "id" and "received_at". */
    public synchronized List<Map<String, Object>> reports() { return new ArrayList<>(reports); }

    private void submit(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, DeviceStub.m("ok", false, "error", "POST only"));
            return;
        }
        Map<String, Object> report;
        try {
            report = new LinkedHashMap<>(DeviceStub.jsonObject(ex.getRequestBody().readAllBytes()));
            if (!(report.get("source") instanceof String) || !(report.get("log") instanceof String log) || log.isBlank()
                    || (report.containsKey("meta") && !(report.get("meta") instanceof Map)))
                throw new IllegalArgumentException("a report needs source, a non-empty log and an object meta");
        } catch (IllegalArgumentException e) {
            reply(ex, 400, DeviceStub.m("ok", false, "error", e.getMessage()));
            return;
        }
        long id;
        synchronized (this) {
            id = reports.size() + 1;
            report.put("id", id);
            report.put("received_at", System.currentTimeMillis());
            reports.add(report);
        }
        reply(ex, 200, DeviceStub.m("ok", true, "id", id));
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        StubHost.send(ex, status, "application/json", DeviceStub.toJson(body).getBytes(UTF_8));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("ReportsStub serving https://" + HOST + SUBMIT + " through StubHost");
    }
}
