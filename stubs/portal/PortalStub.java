// Stand-in for the IPTV portal that the app talks to, which can't be had here. It serves the accounts and
// catalog of stubs/portal.json on 127.0.0.1:25461: player_api.php for the actions listed there, and
// /movie/<user>/<pass>/<id>.<ext>, which it hands on by a redirect to /stream/<id>.<ext>, where the bytes lie.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStub {
    private final JSONObject data;
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile CountDownLatch gate = new CountDownLatch(0);

    public PortalStub(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 25461), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int requests() {
        return requests.get();
    }

    /** Holds the movies' bytes back until open(). */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void open() {
        gate.countDown();
    }

    public void stop() {
        open();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        try {
            if (parts.length == 2 && "player_api.php".equals(parts[1])) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                JSONArray answer = data.optJSONArray(String.valueOf(query.get("action")));
                if (!signedIn(query.get("username"), query.get("password"))) {
                    send(exchange, 401, "Unauthorized");
                } else if (answer == null) {
                    send(exchange, 400, "Unknown action");
                } else {
                    send(exchange, 200, answer.toString());
                }
            } else if (parts.length == 5 && "movie".equals(parts[1])) {
                if (!signedIn(decode(parts[2]), decode(parts[3]))) {
                    send(exchange, 401, "Unauthorized");
                } else if (movie(parts[4]) == null) {
                    send(exchange, 404, "Not found");
                } else {
                    exchange.getResponseHeaders().set("Location", "/stream/" + parts[4]);
                    send(exchange, 302, "");
                }
            } else if (parts.length == 3 && "stream".equals(parts[1]) && movie(parts[2]) != null) {
                long size = movie(parts[2]).getLong("size");
                gate.await();
                exchange.sendResponseHeaders(200, size);
                try (OutputStream body = exchange.getResponseBody()) {
                    for (long i = 0; i < size; i++) {
                        body.write((int) (i % 251));
                    }
                }
            } else {
                send(exchange, 404, "Not found");
            }
        } catch (Exception error) {
            send(exchange, 500, String.valueOf(error));
        }
    }

    private boolean signedIn(String username, String password) {
        JSONObject accounts = data.optJSONObject("accounts");
        return username != null && password != null && password.equals(accounts.optString(username, null));
    }

    /** The listed movie that "<id>.<ext>" names, or null. */
    private JSONObject movie(String fileName) {
        JSONArray streams = data.optJSONArray("get_vod_streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (fileName.equals(stream.optString("stream_id") + "." + stream.optString("container_extension"))) {
                return stream;
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                out.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return out;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
