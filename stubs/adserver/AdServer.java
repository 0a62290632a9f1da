/*
 * A plain stand-in for the ad network's server, so that the app's ad banner runs on this machine.
 * GET /settings: the per-size settings of settings.properties beside this file, as JSON.
 * GET /ad: {"creatives": [...]}, one creative built from the request's own parameters for a size
 * that the settings enable, none for any other; 400 when the request names no application (i),
 * ad code (a) or creative (cr).
 * GET /landing: the page that a creative links to.
 * Run from the project folder: java stubs/adserver/AdServer.java [port]   (8765 by default)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class AdServer {
    public static final String SETTINGS = "stubs/adserver/settings.properties";
    private final Properties settings = new Properties();
    private final HttpServer server;
    /** The query of every ad request served, in order. */
    public final List<String> adRequests = Collections.synchronizedList(new ArrayList<>());

    public AdServer(int port) throws IOException {
        try (Reader in = new FileReader(SETTINGS, StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/settings", exchange -> send(exchange, 200, settingsJson()));
        server.createContext("/ad", this::ad);
        server.createContext("/landing", exchange -> send(exchange, 200,
                "<html><body>Landing page of " + html(query(exchange).get("s")) + "</body></html>"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** "320x50.enabled=true" becomes {"320x50": {"enabled": true}}; values are JSON literals. */
    private String settingsJson() {
        Map<String, Map<String, String>> sizes = new TreeMap<>();
        StringBuilder json = new StringBuilder("{");
        for (String key : settings.stringPropertyNames()) {
            int dot = key.indexOf('.');
            if (dot < 0) {
                json.append('"').append(key).append("\": ").append(settings.getProperty(key)).append(", ");
            } else {
                sizes.computeIfAbsent(key.substring(0, dot), size -> new TreeMap<>())
                        .put(key.substring(dot + 1), settings.getProperty(key));
            }
        }
        for (Map.Entry<String, Map<String, String>> size : sizes.entrySet()) {
            json.append('"').append(size.getKey()).append("\": {");
            size.getValue().forEach((name, value) -> json.append('"').append(name).append("\": ").append(value).append(", "));
            json.setLength(json.length() - 2);
            json.append("}, ");
        }
        json.setLength(json.length() - 2);
        return json.append('}').toString();
    }

    private void ad(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        adRequests.add(exchange.getRequestURI().getRawQuery());
        if (!query.containsKey("i") && !query.containsKey("a") && !query.containsKey("cr")) {
            send(exchange, 400, "{\"error\": \"no application, ad code or creative\"}");
            return;
        }
        String size = query.get("s");
        if (!"true".equals(settings.getProperty(size + ".enabled"))) {
            send(exchange, 200, "{\"creatives\": []}");
            return;
        }
        String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/landing?s=" + size;
        String html = "<html><body><a href='" + link + "'>Ad " + html(size) + " for "
                + html(query.getOrDefault("k", "no keywords")) + ", request " + html(query.get("o"))
                + "</a></body></html>";
        send(exchange, 200, "{\"creatives\": [{\"html\": \"" + json(html) + "\", \"url\": \"" + json(link)
                + "\", \"browserType\": \"minimal\"}]}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String html(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new AdServer(port);
        System.out.println("Stand-in ad server on http://localhost:" + port);
    }
}
