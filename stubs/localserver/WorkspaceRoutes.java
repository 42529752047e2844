/*
 * Stand-in for the workspace library's servers: the app analysis API (requests in, verdicts out,
 * from a small table of known apps), the malicious-IP list (as CSV and as a lookup), the heartbeat
 * (each one that arrives is recorded) and the benchmark pages of the network checkers: the
 * captive-portal probe, the SSL-strip page (both also answered when the device's HTTP proxy
 * setting points at this server); the certificate (MITM) check uses LocalServer's HTTPS listener.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class WorkspaceRoutes implements LocalServer.Routes {

    /** Heartbeats received, oldest first: the udid header, a space, the body. */
    public static final List<String> HEARTBEATS = Collections.synchronizedList(new ArrayList<>());

    /** Known apps and the threat level the analysis gives them; any other app is "low". */
    private static final String[][] KNOWN_APPS = {
        {"com.example.fakebank", "critical"},
        {"com.example.flashlight.spy", "high"},
        {"com.example.adfun", "medium"},
    };

    /** The malicious-IP feed: time, url, ip, host, description, registrant, number, active, country, source. */
    private static final String MALICIOUS_CSV =
        "\"2019-03-01 10:00:00\",\"http://malware-drop.example/a.apk\",\"127.0.0.66\",\"malware-drop.example\",\"malware download\",\"unknown\",\"1\",\"1\",\"ZZ\",\"feed\"\n"
        + "\"2019-03-02 11:30:00\",\"http://phish-bank.example/login\",\"203.0.113.7\",\"phish-bank.example\",\"phishing page\",\"unknown\",\"2\",\"1\",\"ZZ\",\"feed\"\n"
        + "\"2019-03-04 09:45:00\",\"http://exfil.example/up\",\"127.0.0.77\",\"exfil.example\",\"data exfiltration\",\"unknown\",\"4\",\"1\",\"ZZ\",\"feed\"\n";

    private static final Pattern PACKAGE_NAME = Pattern.compile("[A-Za-z][\\w]*(\\.[A-Za-z][\\w]*)+");

    /** Analysis requests by the app id handed out for them. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    @Override
    public void register(LocalServer server) {
        server.handle("/workspace/app_analyze_bulk", this::analyzeBulk);
        server.handle("/workspace/analyze_level", this::analyzeLevel);
        server.handle("/workspace/malicious_ips.csv", exchange -> LocalServer.send(exchange, 200, "text/csv",
                MALICIOUS_CSV.getBytes(StandardCharsets.UTF_8)));
        server.handle("/workspace/mal_ips_list", this::maliciousLookup);
        server.handle("/workspace/heartbeat", this::heartbeat);
        server.handle("/workspace/heartbleed_report", exchange -> LocalServer.sendJson(exchange, 200,
                URLDecoder.decode(LocalServer.readBody(exchange), "UTF-8").contains("udid=") ? "{\"status\":\"saved\"}" : "{\"status\":\"error\"}"));
        server.handle("/generate_204", exchange -> LocalServer.send(exchange, 204, "text/plain", new byte[0]));
        server.handle("/", exchange -> {
            // the SSL-strip benchmark page, at the root of its host; its two links are secure
            if (exchange.getRequestURI().getPath().equals("/")) {
                LocalServer.send(exchange, 200, "text/html", benchmarkPage().getBytes(StandardCharsets.UTF_8));
            } else {
                LocalServer.send(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    private static String benchmarkPage() {
        return "<html><body><a href=\"https://" + LocalServer.CERTIFICATE_NAME + "/s2.htm\">check</a>"
                + "<a href=\"https://" + LocalServer.CERTIFICATE_NAME + "/about.htm\">about</a></body></html>";
    }

    private void analyzeBulk(HttpExchange exchange) throws IOException {
        JsonObject body = new JsonParser().parse(LocalServer.readBody(exchange)).getAsJsonObject();
        JsonArray out = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("data")) {
            JsonObject app = element.getAsJsonObject();
            String bundleId = app.has("BundleID") ? app.get("BundleID").getAsString() : "";
            JsonObject verdict = new JsonObject();
            verdict.addProperty("bundle_id", bundleId);
            if (!PACKAGE_NAME.matcher(bundleId).matches()) {
                verdict.addProperty("status", "Invalid package name");
            } else if (!app.has("Version")) {
                verdict.addProperty("status", "failed");
            } else {
                String appId = "wa" + nextId.getAndIncrement();
                requests.put(appId, bundleId);
                verdict.addProperty("status", "success");
                verdict.addProperty("appid", appId);
                verdict.addProperty("version", app.get("Version").getAsString());
            }
            out.add(verdict);
        }
        LocalServer.sendJson(exchange, 200, out.toString());
    }

    private void analyzeLevel(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String appId = query == null ? null : query.replaceFirst(".*appid=([^&]*).*", "$1");
        String packageName = appId == null ? null : requests.get(appId);
        JsonObject out = new JsonObject();
        if (packageName == null) {
            out.addProperty("status", "error");
            out.addProperty("error", "unknown app id");
        } else {
            String level = "low";
            for (String[] known : KNOWN_APPS) {
                if (known[0].equals(packageName)) level = known[1];
            }
            out.addProperty("status", "success");
            out.addProperty("threat", level);
            out.addProperty("html", "<p>" + packageName + ": " + level + " risk</p>");
            out.addProperty("cert_info", "CN=" + packageName);
        }
        LocalServer.sendJson(exchange, 200, out.toString());
    }

    private void maliciousLookup(HttpExchange exchange) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement ip : new JsonParser().parse(LocalServer.readBody(exchange)).getAsJsonArray()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("ip", ip.getAsString());
            entry.addProperty("status", MALICIOUS_CSV.contains(",\"" + ip.getAsString() + "\",") ? "found" : "not found");
            out.add(entry);
        }
        LocalServer.sendJson(exchange, 200, out.toString());
    }

    private void heartbeat(HttpExchange exchange) throws IOException {
        String body = LocalServer.readBody(exchange);
        try {
            new JsonParser().parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            LocalServer.sendJson(exchange, 400, "{\"status\":\"error\"}");
            return;
        }
        HEARTBEATS.add(exchange.getRequestHeaders().getFirst("udid") + " " + body);
        LocalServer.sendJson(exchange, 200, "{\"status\":\"saved\"}");
    }

    /**
     * Starts an HTTP proxy on 127.0.0.1 for the device's proxy setting: every request, whatever
     * its host, goes to this machine's server, its absolute URL turned into a path ("/" when it
     * has none). Returns the proxy's port.
     */
    public static int startProxy(LocalServer server) throws IOException {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket client = proxy.accept(); Socket origin = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) break;
                        head.append((char) c);
                    }
                    String[] line = head.toString().split(" ", 3);
                    String path = line[1].replaceFirst("^[a-z]+://[^/]*", "");
                    String request = line[0] + " " + (path.isEmpty() ? "/" : path) + " " + line[2]
                            .replaceFirst("(?i)\r\nConnection:[^\r]*", "").replaceFirst("\r\n\r\n$", "\r\nConnection: close\r\n\r\n");
                    origin.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
                    int length = Integer.parseInt(head.toString().replaceFirst("(?is).*\r\ncontent-length: *(\\d+).*", "$1").replaceAll("\\D.*", "0"));
                    origin.getOutputStream().write(in.readNBytes(length));
                    origin.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException | RuntimeException e) {
                    // one failed exchange; the proxy goes on
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return proxy.getLocalPort();
    }
}
