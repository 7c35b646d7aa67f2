// Stand-in for the app's server app-host.example (see README): HTTPS on port 443 of this machine, with the
// key that the build makes (javax.net.ssl.keyStore). POST /api/push/fcm-preflight keeps the latest
// registration per install id; GET of any other path serves that file from an image folder.
package apphost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppHostServer {
    private static final String[] PREFLIGHT_FIELDS = {"fcm_token", "install_id", "platform", "device_info"};

    /** The latest registration of each install id. */
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    /** How many registrations were accepted. */
    public final AtomicInteger preflights = new AtomicInteger();
    private final File images;
    private final HttpsServer server;

    public AppHostServer(File images) throws Exception {
        this.images = images;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/push/fcm-preflight", this::preflight);
        server.createContext("/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void preflight(HttpExchange exchange) throws IOException {
        JSONObject registration = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String field : PREFLIGHT_FIELDS) {
                registration.put(field, body.getString(field));
            }
        } catch (JSONException e) {
            send(exchange, 400, "application/json", JSONObject.quote(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        registrations.put(registration.optString("install_id"), registration);
        preflights.incrementAndGet();
        System.out.println("app-host: registered " + registration);
        send(exchange, 200, "application/json", registration.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(images, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves until stopped: {@code AppHostServer IMAGE_FOLDER}. */
    public static void main(String[] args) throws Exception {
        new AppHostServer(new File(args[0]));
        System.out.println("app-host: serving https://app-host.example/ from " + args[0]);
    }
}
