package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that can't be had here, JDK only, on this machine:
 * - the tracking backend: POST /trips with an X-Api-Key header takes a trip upload, keeps and prints it;
 * - the SignalR hub: GET /signalr/connect opens a Server-Sent Events stream (the query string carries
 *   token and userId; an empty token is refused); each JSON message POSTed to /signalr/send is relayed
 *   to every open stream; POST /signalr/abort with the same query string ends that stream.
 * Run: java stubs/standin/StandInServer.java [port], 8089 by default.
 */
public final class StandInServer {
    public static final List<String> trips = new CopyOnWriteArrayList<>();
    public static final List<String> connections = new CopyOnWriteArrayList<>();
    private static final Map<OutputStream, String> streams = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/trips", exchange -> {
            String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
            if (!"POST".equals(exchange.getRequestMethod()) || apiKey == null || apiKey.isEmpty()) {
                answer(exchange, 401);
                return;
            }
            String trip = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            trips.add(trip);
            System.out.println("trip: " + trip);
            answer(exchange, 200);
        });
        server.createContext("/signalr/connect", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            connections.add(query);
            System.out.println("hub connection: " + query);
            if (query.contains("token=&")) {
                answer(exchange, 401);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream stream = exchange.getResponseBody();
            streams.put(stream, query);
            send(stream, "initialized");
        });
        server.createContext("/signalr/send", exchange -> {
            String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("hub message: " + message);
            for (OutputStream stream : streams.keySet()) {
                send(stream, message.replace('\n', ' '));
            }
            answer(exchange, 200);
        });
        server.createContext("/signalr/abort", exchange -> {
            for (Map.Entry<OutputStream, String> stream : streams.entrySet()) {
                if (stream.getValue().equals(exchange.getRequestURI().getQuery())) {
                    streams.remove(stream.getKey());
                    stream.getKey().close();
                }
            }
            answer(exchange, 200);
        });
        server.start();
        System.out.println("Stand-in server on http://localhost:" + port);
    }

    private static void send(OutputStream stream, String data) {
        try {
            stream.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException e) {
            streams.remove(stream);
        }
    }

    private static void answer(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
