package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on this machine
 * that answers the paths under /ralnolin/rest/ that the app calls, in the JSON form its parsers
 * read, from real state (Store, seeded from seed.json) and computed from each request. It also
 * answers requests for other hosts that reach it as a proxy (the map web API), and serves a plain
 * placeholder picture for each picture URL it hands out (/img/...).
 *
 * Start: java backend.BackendServer [port] (default 8480), or start(port) in a test (0: any port).
 */
public class BackendServer {

    public static final String API = "/ralnolin/rest";
    public static final String SESSION_COOKIE = "JSESSIONID";

    private final HttpServer http;
    private final Store store;
    private final List<Routes> routes = new ArrayList<Routes>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        store = new Store("http://localhost:" + http.getAddress().getPort());
        routes.add(new UserRoutes(store));
        routes.add(new PlaceRoutes(store));
        routes.add(new CatalogRoutes(store));
        routes.add(new ServiceRoutes(store));
        routes.add(new OrderRoutes(store));
        routes.add(new CommentRoutes(store));
        routes.add(new WalletRoutes(store));
        routes.add(new MessageRoutes(store));
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        log("listening on " + server.store.base());
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** What the server 'sends' (SMS codes and the like) goes to its log. */
    public static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            boolean local = host == null || host.startsWith("localhost") || host.startsWith("127.0.0.1");
            if (local && path.startsWith("/img/")) {
                sendImage(exchange, path.substring(5));
                return;
            }
            if (local && path.startsWith(API)) {
                path = path.substring(API.length());
            }
            Request request = new Request(exchange, path, store);
            JsonElement answer = null;
            try {
                synchronized (store) {
                    for (Routes group : routes) {
                        answer = group.handle(request);
                        if (answer != null) {
                            break;
                        }
                    }
                }
            } catch (Routes.Refused refused) {
                JsonObject error = new JsonObject();
                error.addProperty("status", "error");
                error.addProperty("msg", refused.getMessage());
                answer = error;
            }
            if (answer == null) {
                log("no such path: " + request.method + " " + exchange.getRequestURI());
                send(exchange, 404, "{\"status\":\"error\",\"msg\":\"no such path\"}".getBytes(StandardCharsets.UTF_8),
                        "application/json; charset=utf-8");
                return;
            }
            for (Map.Entry<String, String> cookie : request.newCookies.entrySet()) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie.getKey() + "=" + cookie.getValue() + "; Path=/");
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            log("failed: " + exchange.getRequestURI() + ": " + e);
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    /** An uploaded picture, else a plain square whose colour comes from the picture's name. */
    private void sendImage(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = store.upload(name);
        if (bytes == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
        }
        send(exchange, 200, bytes, name.endsWith(".jpg") ? "image/jpeg" : "image/png");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("fengwu.server.port", 8480));
    }
}
