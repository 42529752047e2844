/*
 * Stand-in for the project's servers: one local HTTP server program on 127.0.0.1 that answers
 * for the company (AS) API, the rules API, App-Insight and the malware definitions, the workspace
 * analysis API and heartbeat, the benchmark pages and DoH. Each area registers its own routes
 * (the *Routes classes beside this file). Run it with `java localserver.LocalServer [port]`, or
 * start it in-process with LocalServer.start(port); port 0 takes a free one.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class LocalServer {

    /** One area of the servers: registers its paths on the server. */
    public interface Routes {
        void register(LocalServer server);
    }

    private final HttpServer http;

    private LocalServer(HttpServer http) {
        this.http = http;
    }

    public static LocalServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        LocalServer server = new LocalServer(http);
        Routes[] areas = {
            new CompanyRoutes(),
            new WorkspaceRoutes(),
            new RulesRoutes(),
            new DnsRoutes(),
            new EngineRoutes(),
        };
        for (Routes area : areas) {
            area.register(server);
        }
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL with a trailing slash, for example http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void handle(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, handler);
    }

    public void stop() {
        http.stop(0);
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("local server on " + server.url());
    }
}
