/*
 * Stand-in for the company ("AS") server that enrols devices, under /as/: it issues an activation
 * code for an email (no mail is sent: the code is kept in CODES and answered by the admin call
 * GET /as/admin/code?email=...), accepts only that code, answers the configuration of a device
 * that the company's MDM knows (DEVICES, or POST /as/admin/device {"uuid","user"}), registers
 * workspaces, records violations and serves the company policy (POLICY, or POST /as/admin/policy);
 * a policy without an App-Insight address gets this server's engine routes (App-Insight, the
 * benchmark pages and their pin). An account's company is the domain of its email, its server
 * address this server's HTTPS one. Heartbeats go to WorkspaceRoutes.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CompanyRoutes implements LocalServer.Routes {

    /** Activation codes issued and not used yet, by email. */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** Devices the company's MDM knows: device id to user. */
    public static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    /** Registered workspaces: device id to the registration it sent. */
    public static final Map<String, String> WORKSPACES = new ConcurrentHashMap<>();
    /** Violations reported, oldest first. */
    public static final List<String> VIOLATIONS = Collections.synchronizedList(new ArrayList<>());
    /** The policy every device of the company gets. */
    public static volatile String POLICY =
            "{\"blacklisted_apps\":[],\"whitelisted_apps\":[],\"blacklisted_ssid\":[],\"whitelisted_ssid\":[]}";

    private static final SecureRandom RANDOM = new SecureRandom();

    private LocalServer server;

    @Override
    public void register(LocalServer server) {
        this.server = server;
        server.handle("/as/", this::answer);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/as/".length());
        if (path.equals("policy")) {
            LocalServer.sendJson(exchange, 200, policy());
            return;
        }
        if (path.equals("admin/code")) {
            String query = exchange.getRequestURI().getRawQuery();
            String email = query == null ? "" : URLDecoder.decode(query.replaceFirst(".*email=([^&]*).*", "$1"), "UTF-8");
            String code = CODES.get(email);
            LocalServer.sendJson(exchange, code == null ? 404 : 200, code == null ? error("No code for " + email) : "{\"code\":\"" + code + "\"}");
            return;
        }
        String body = LocalServer.readBody(exchange);
        JsonObject request;
        try {
            request = new JsonParser().parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            LocalServer.sendJson(exchange, 400, error("Invalid request"));
            return;
        }
        switch (path) {
            case "register": {
                String email = text(request, "email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    LocalServer.sendJson(exchange, 400, error("Invalid email"));
                    return;
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                CODES.put(email, code);
                System.out.println("company server: activation code for " + email + ": " + code);
                LocalServer.sendJson(exchange, 200, "{\"status\":\"sent\"}");
                return;
            }
            case "activate": {
                String code = text(request, "code");
                for (Map.Entry<String, String> issued : CODES.entrySet()) {
                    if (issued.getValue().equals(code) && CODES.remove(issued.getKey(), code)) {
                        LocalServer.sendJson(exchange, 200, account(issued.getKey()));
                        return;
                    }
                }
                LocalServer.sendJson(exchange, 404, error("Invalid activation code"));
                return;
            }
            case "configuration": {
                String user = DEVICES.get(text(request, "uuid"));
                if (user == null || !user.equalsIgnoreCase(text(request, "user_id"))) {
                    LocalServer.sendJson(exchange, 404, error("Unknown device"));
                    return;
                }
                LocalServer.sendJson(exchange, 200, account(user));
                return;
            }
            case "workspace": {
                String user = text(request, "user");
                if (text(request, "fcm_token").isEmpty() || text(request, "udid").isEmpty() || user.isEmpty()) {
                    LocalServer.sendJson(exchange, 400, error("Push token, device id and user are required"));
                    return;
                }
                WORKSPACES.put(text(request, "udid"), body);
                LocalServer.sendJson(exchange, 200, "{\"company_id\":\"" + company(user) + "\"}");
                return;
            }
            case "violation":
                VIOLATIONS.add(body);
                LocalServer.sendJson(exchange, 200, "{\"status\":\"saved\"}");
                return;
            case "admin/device":
                DEVICES.put(text(request, "uuid"), text(request, "user"));
                LocalServer.sendJson(exchange, 200, "{\"status\":\"saved\"}");
                return;
            case "admin/policy":
                POLICY = body;
                LocalServer.sendJson(exchange, 200, "{\"status\":\"saved\"}");
                return;
            default:
                LocalServer.sendJson(exchange, 404, error("Not found"));
        }
    }

    private String policy() {
        JsonObject policy = new JsonParser().parse(POLICY).getAsJsonObject();
        if (!policy.has("app_insight_url")) {
            policy.addProperty("app_insight_url", server.url().substring(0, server.url().length() - 1));
            policy.addProperty("benchmark_secure_url", EngineRoutes.benchmarkSecureURL());
            policy.addProperty("benchmark_insecure_url", server.url() + "benchmark/");
            JsonArray pins = new JsonArray();
            pins.add(LocalServer.pin());
            policy.add("benchmark_pins", pins);
        }
        return policy.toString();
    }

    private String account(String email) {
        JsonObject account = new JsonObject();
        // the app's address form: no trailing slash (its rules API adds "/api/...")
        account.addProperty("server_address", server.secureUrl().substring(0, server.secureUrl().length() - 1));
        account.addProperty("username", email);
        account.addProperty("user_id", email);
        account.addProperty("company_id", company(email));
        return account.toString();
    }

    private static String company(String user) {
        return user.substring(user.indexOf('@') + 1);
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : "";
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }
}
