package tapserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the tap server, which can't be reached from here: an HTTP server on loopback
 * that keeps and prints each GET ping's attributes and answers {"success":"true", ...}. A ping
 * with an empty "i" gets a new IDID with "dm" and "dt" computed from the ping; each answer to a
 * known device carries the next entry of the campaign, a JSON list of extra answer fields.
 */
public class TapServer {
    private final HttpServer server;
    private final List<Map<String, String>> pings = new ArrayList<>();
    private final LinkedList<JsonObject> campaign = new LinkedList<>();
    private long lastIdid = 1000;

    /**
     * @param port the port to listen on, 0 for a free one
     * @param campaignJson a JSON list of objects, or null for none
     */
    public TapServer(int port, String campaignJson) throws IOException {
        if (campaignJson != null) {
            for (JsonElement entry : JsonParser.parseString(campaignJson).getAsJsonArray()) {
                campaign.add(entry.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tap/tap.php";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The attributes of each ping received so far, in order */
    public synchronized List<Map<String, String>> getPings() {
        return new ArrayList<>(pings);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> ping = parseQuery(exchange.getRequestURI().getRawQuery());
        pings.add(ping);
        System.out.println("tap server received " + ping.get("p") + " " + ping);

        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        String idid = ping.get("i");
        if (idid == null || idid.isEmpty()) {
            answer.addProperty("i", ++lastIdid);
            answer.addProperty("dm", Integer.toHexString((ping.get("ot") + "|" + ping.get("dp")).hashCode()));
            answer.addProperty("dt", deviceType(ping.get("dp")));
        } else if (!campaign.isEmpty()) {
            for (Map.Entry<String, JsonElement> field : campaign.poll().entrySet()) {
                answer.add(field.getKey(), field.getValue());
            }
        }

        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 2 (tablet) when the display's smaller side, as "WxH", has 1200 pixels or more, else 1 (phone) */
    private static int deviceType(String display) {
        try {
            String[] sides = display.split("x");
            return Math.min(Integer.parseInt(sides[0]), Integer.parseInt(sides[1])) >= 1200 ? 2 : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> attributes = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    attributes.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return attributes;
    }
}
