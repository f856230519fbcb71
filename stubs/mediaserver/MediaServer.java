// Stand-in for the media server that commands the displays (not part of the app, not rebuilt here).
// It serves GET /display..., /static/... and /display-media/... from a folder and answers
// GET /api/v1/auth/status with its machine id; any other path gets 404.
// Settings: host, port, folder and machine id, as arguments to main or to the constructor.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class MediaServer {
    private final HttpServer server;
    private final Path folder;
    private final String machineId;

    public MediaServer(String host, int port, Path folder, String machineId) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.machineId = machineId;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    public MediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app, such as http://127.0.0.1:8741. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/octet-stream";
        boolean get = "GET".equals(exchange.getRequestMethod());
        if (get && path.equals("/api/v1/auth/status")) {
            body = ("{\"data\":{\"machine_id\":\"" + machineId.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\"}}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (get && (path.equals("/display") || path.startsWith("/display/") || path.startsWith("/display-lite/")
                || path.startsWith("/static/") || path.startsWith("/display-media/"))) {
            Path file = folder.resolve(path.substring(1)).normalize();
            // A folder serves its index.html, so /display is <folder>/display/index.html.
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                String guessed = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                if (guessed != null) type = guessed;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Usage: MediaServer [host] [port] [folder] [machine id]; defaults 0.0.0.0 8741 stubs/www stub-server. */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "0.0.0.0";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8741;
        Path folder = Paths.get(args.length > 2 ? args[2] : "stubs/www");
        String machineId = args.length > 3 ? args[3] : "stub-server";
        MediaServer server = new MediaServer(host, port, folder, machineId).start();
        System.out.println("Media server stand-in at " + server.url() + " serving " + folder);
    }
}
