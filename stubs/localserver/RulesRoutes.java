/*
 * Stand-in for the rules server (the firewall, phishing and ad lists under /api/v2/smartblocker/),
 * answering from a small table in the formats the app's service/API parses. A "Date" query
 * parameter (seconds) returns only the rules added after it.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class RulesRoutes implements LocalServer.Routes {

    /** One rule: the list it belongs to, its target, action and type, and when it was added. */
    private static final class Rule {
        final String list, url, action, type;
        final long addedAt;

        Rule(String list, String url, String action, String type, long addedAt) {
            this.list = list;
            this.url = url;
            this.action = action;
            this.type = type;
            this.addedAt = addedAt;
        }
    }

    private static final Rule[] RULES = {
        new Rule("firewall", "tracker.blocked.example", "block", "tracker", 1700000000L),
        new Rule("firewall", "203.0.113.7", "block", "phishing", 1700000000L),
        new Rule("firewall", "intranet.allowed.example", "allow", "phishing", 1700000000L),
        new Rule("phishingurls", "login-bank.phish.example", null, null, 1700000000L),
        new Rule("phishingurls", "198.51.100.23", null, null, 1700086400L),
        new Rule("adurls", "ads.banner.example", null, null, 1700000000L),
    };

    private static final String BASE = "/api/v2/smartblocker/";

    @Override
    public void register(LocalServer server) {
        server.handle(BASE, this::answer);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String list = exchange.getRequestURI().getPath().substring(BASE.length());
        long since = dateParameter(exchange.getRequestURI().getRawQuery());
        JsonArray items = new JsonArray();
        for (Rule rule : RULES) {
            if (!rule.list.equals(list) || rule.addedAt <= since) continue;
            if (rule.action == null) {
                items.add(rule.url);
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("url", rule.url);
            item.addProperty("action", rule.action);
            item.addProperty("type", rule.type);
            items.add(item);
        }
        if (list.equals("firewall")) {
            LocalServer.sendJson(exchange, 200, "{\"firewall\":" + items + "}");
        } else if (list.equals("phishingurls") || list.equals("adurls")) {
            LocalServer.sendJson(exchange, 200, "{\"added\":" + items + "}");
        } else {
            LocalServer.sendJson(exchange, 404, "{\"error\":\"unknown list\"}");
        }
    }

    private static long dateParameter(String query) {
        if (query == null) return 0;
        for (String pair : query.split("&")) {
            if (pair.startsWith("Date=")) return Long.parseLong(pair.substring(5));
        }
        return 0;
    }
}
