/*
 * The threat engine's servers, part of the local server program (see LocalServer):
 * - App-Insight: POST applications/bulk_add/ answers each app's requested insight sources from a
 *   small verdict table (bundle id -> source -> result JSON), which a caller can add to.
 * - Malware definitions: GET malwaredefinition/latest/ gives the download URL and date of the
 *   definitions, served at malwaredefinition/fuz1.bin in the engine's pipe-separated format.
 * - Benchmark pages of the network checks: the secure page on an HTTPS listener of its own (the
 *   local server's certificate, on another loopback port, see benchmarkSecureURL and
 *   benchmarkPins) and the plain-HTTP page at benchmark/. setBenchmarkPages changes what they serve.
 *   The engine compares the secure page with a fixed SHA-1 of the real benchmark page, which no
 *   page made here has, so it reads every page served here as a captive portal.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class EngineRoutes implements LocalServer.Routes {

    public static final String EXPECTED_SECURE_PAGE =
            "<html><head><title>benchmark</title></head><body><p id=\"token\">1158549.4158549</p></body></html>";
    public static final String EXPECTED_INSECURE_PAGE = "<html><body><p>1158549.4158549</p>"
            + "<a href=\"https://127.0.0.1/login\">login</a><a href=\"https://127.0.0.1/account\">account</a></body></html>";

    /** bundle id -> insight source name -> result JSON */
    private static final Map<String, Map<String, String>> VERDICTS = new ConcurrentHashMap<>();
    private static final String DEFINITIONS =
            "package_name|version|sha256|source|certificate_hash|vt_positives|vt_total|malicious|convicted_by|description|family\n"
            + "com.example.wallpaperhd|41|7e3a1c0f9b2d4e6a8c5f7b1d3e9a2c4f6b8d0e1a3c5e7f9b2d4a6c8e0f1b3d5a|None|None|33|60|1|serverscan|Shows ads over other apps|AdOverlay\n";
    private static final String DEFINITIONS_UPDATED = "2026-01-01T00:00:00.000000";
    private static volatile String securePage = EXPECTED_SECURE_PAGE;
    private static volatile String insecurePage = EXPECTED_INSECURE_PAGE;
    private static HttpsServer https;

    static {
        putVerdict("com.example.dialerpro", "virustotal", "{\"positives\":31,\"total\":60}");
        putVerdict("com.example.bankwallet", "googleplayprocessor",
                "{\"certificates\":[{\"sha1\":\"5c2f8e1a7b3d9c4e6f0a2b8d1c3e5f7a9b0c2d4e\"}]}");
        putVerdict("com.example.photovault", "deepthinker", "{\"malicious\":1,\"convicted_by\":\"deepthinker\","
                + "\"threat_description\":\"Steals photos\",\"malware_family\":\"PhotoThief\"}");
    }

    public static void putVerdict(String bundleId, String source, String resultJson) {
        Map<String, String> sources = VERDICTS.get(bundleId);
        if (sources == null) VERDICTS.put(bundleId, sources = new ConcurrentHashMap<>());
        sources.put(source, resultJson);
    }

    /** Null for either page serves the expected one again. */
    public static void setBenchmarkPages(String secure, String insecure) {
        securePage = secure != null ? secure : EXPECTED_SECURE_PAGE;
        insecurePage = insecure != null ? insecure : EXPECTED_INSECURE_PAGE;
    }

    public static synchronized String benchmarkSecureURL() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/s2.htm";
    }

    /** The certificate pin of the HTTPS listener, in the engine's "sha256/<base64>" form. */
    public static String[] benchmarkPins() throws Exception {
        return new String[]{LocalServer.pin()};
    }

    @Override
    public void register(LocalServer server) {
        server.handle("/applications/bulk_add/", EngineRoutes::insight);
        server.handle("/malwaredefinition/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/latest/")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                LocalServer.sendJson(exchange, 200, "{\"download_url\":\"" + base + "/malwaredefinition/fuz1.bin\","
                        + "\"updated\":\"" + DEFINITIONS_UPDATED + "\"}");
            } else if (path.endsWith("/fuz1.bin")) {
                LocalServer.send(exchange, 200, "text/plain", DEFINITIONS.getBytes(StandardCharsets.UTF_8));
            } else {
                LocalServer.sendJson(exchange, 404, "{}");
            }
        });
        server.handle("/benchmark/", exchange -> sendPage(exchange, insecurePage));
        startHttps();
    }

    /** Fills in the result of each requested source that the table knows for the app. */
    private static void insight(HttpExchange exchange) throws IOException {
        try {
            JSONArray apps = new JSONObject(LocalServer.readBody(exchange)).optJSONArray("applications");
            JSONArray answer = new JSONArray();
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                Map<String, String> known = VERDICTS.get(app.optString("bundle_id"));
                JSONArray sources = app.optJSONArray("sources");
                for (int j = 0; sources != null && j < sources.length(); j++) {
                    JSONObject source = sources.getJSONObject(j);
                    String result = known == null ? null : known.get(source.optString("name"));
                    if (result != null) source.put("result", result);
                }
                answer.put(app);
            }
            LocalServer.sendJson(exchange, 200, new JSONObject().put("applications", answer).toString());
        } catch (JSONException e) {
            LocalServer.sendJson(exchange, 400, "{}");
        }
    }

    private static void sendPage(HttpExchange exchange, String page) throws IOException {
        LocalServer.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** One HTTPS listener for the process, shared by every server started. */
    private static synchronized void startHttps() {
        if (https != null) return;
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(LocalServer.serverTls()));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "benchmark-https");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/s2.htm", exchange -> sendPage(exchange, securePage));
            server.start();
            https = server;
        } catch (Exception e) {
            throw new IllegalStateException("benchmark HTTPS listener", e);
        }
    }
}
