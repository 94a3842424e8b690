/*
 * Stand-in for the ThingSpeak server, which can't be had here: a small working replacement that
 * keeps channels' field1 entries in memory. It serves the write call and the JSON feed that the
 * app reads, binds to 127.0.0.1 only, and gives every channel the name it was started with.
 *
 *   java stubs/servers/standin/ThingSpeakServer.java <port> "<channel name>"
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThingSpeakServer {

    private static final Pattern FEED = Pattern.compile("/channels/(\\d+)/field/1\\.json");

    private final String channelName;
    private final Map<String, List<String[]>> channels = new HashMap<>();
    /**
     * One counter numbers the entries of all channels, unlike ThingSpeak, where each channel
     * numbers its own entries from 1.
     */
    private int lastEntryId = 0;
    private HttpServer server;

    public ThingSpeakServer(String channelName) {
        this.channelName = channelName;
    }

    /** Starts on 127.0.0.1 and the given port (0 for any free one); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", this::update);
        server.createContext("/channels/", this::feed);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void update(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String channel = query.get("api_key");
        String value = query.get("field1");
        if (channel == null || value == null) {
            answer(exchange, 400, "0");
            return;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Nothing limits how often writes come, whereas ThingSpeak rejects a free account's update
        // that follows the last one within 15 seconds.
        lastEntryId++;
        channels.computeIfAbsent(channel, c -> new ArrayList<>())
                .add(new String[]{utc.format(new Date()), String.valueOf(lastEntryId), value});
        answer(exchange, 200, String.valueOf(lastEntryId));
    }

    private synchronized void feed(HttpExchange exchange) throws IOException {
        Matcher path = FEED.matcher(exchange.getRequestURI().getPath());
        List<String[]> entries = path.matches() ? channels.get(path.group(1)) : null;
        if (entries == null) {
            answer(exchange, 404, "-1");
            return;
        }
        String results = query(exchange).get("results");
        int count = results == null ? entries.size() : Math.min(Integer.parseInt(results), entries.size());
        // The channel object holds only id and name; ThingSpeak also sends fields such as the
        // description, field names and timestamps.
        StringBuilder json = new StringBuilder("{\"channel\":{\"id\":").append(path.group(1))
                .append(",\"name\":\"").append(escape(channelName)).append("\"},\"feeds\":[");
        for (int i = entries.size() - count; i < entries.size(); i++) {
            String[] entry = entries.get(i);
            json.append(i > entries.size() - count ? "," : "")
                    .append("{\"created_at\":\"").append(entry[0])
                    .append("\",\"entry_id\":").append(entry[1])
                    .append(",\"field1\":\"").append(escape(entry[2])).append("\"}");
        }
        answer(exchange, 200, json.append("]}").toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new ThingSpeakServer(args[1]).start(Integer.parseInt(args[0]));
        System.out.println("ThingSpeak stand-in on http://127.0.0.1:" + port);
    }
}
