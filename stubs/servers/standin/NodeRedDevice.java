/*
 * Plain stand-in for a device that runs Node-RED, which can't be had here. It listens on a
 * loopback address and port given at its start (127.0.0.2:1880, 127.0.0.3:1880, ...) and answers
 * only what the app asks of a device: its host details and the command that starts the video
 * stream.
 *
 *   java stubs/servers/standin/NodeRedDevice.java 127.0.0.2 1880 kitchen-pi
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class NodeRedDevice {

    private final String hostname;
    private final AtomicInteger videoStarts = new AtomicInteger();
    private HttpServer server;

    public NodeRedDevice(String hostname) {
        this.hostname = hostname;
    }

    public void start(String address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/hostdetails", exchange ->
                answer(exchange, "{\"hostname\":\"" + hostname.replace("\"", "\\\"") + "\"}"));
        server.createContext("/usbcam/startvideo", exchange -> {
            videoStarts.incrementAndGet();
            System.out.println(hostname + ": video stream started");
            answer(exchange, "OK");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many times the video stream was started. */
    public int videoStarts() {
        return videoStarts.get();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new NodeRedDevice(args[2]).start(args[0], Integer.parseInt(args[1]));
        System.out.println("Node-RED device stand-in " + args[2] + " on http://" + args[0] + ":" + args[1]);
    }
}
