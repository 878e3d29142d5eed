// Stand-in for the NVR camera server that the app is a client of, which cannot be had here. It serves
// only what the app calls, on the JDK's own HTTP server: the cameras and tracked labels of
// nvr.properties, the events of events.csv (deletes last until it stops), disk space of the storage
// folders, and placeholder snapshot, latest-frame and clip files from this folder. The clip is two
// seconds of plain blue H.264, made with Debian's ffmpeg:
//   ffmpeg -f lavfi -i color=c=blue:s=160x120:d=2:r=10 -c:v libx264 -profile:v baseline \
//     -pix_fmt yuv420p -movflags +faststart stubs/nvr/clip.mp4
// Start it from the project's root: java stubs/nvr/NvrServer.java [settings file]
// The tests start it on a port of their own (-Dnvr.port=...), one server with fresh events each time.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

public class NvrServer {
    private static final double MB = 1024 * 1024;

    private final Properties settings = new Properties();
    private final Path folder;
    private final List<String[]> events = new ArrayList<>();
    private final long started = System.currentTimeMillis();

    NvrServer(Path settingsFile) throws IOException {
        folder = settingsFile.toAbsolutePath().getParent();
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        for (String line : Files.readAllLines(folder.resolve("events.csv"))) {
            if (!line.isBlank() && !line.startsWith("#")) events.add(line.split(","));
        }
    }

    public static void main(String[] args) throws IOException {
        NvrServer nvr = new NvrServer(Path.of(args.length > 0 ? args[0] : "stubs/nvr/nvr.properties"));
        int port = Integer.parseInt(nvr.setting("port", "5000"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", nvr::handle);
        server.start();
        System.out.println("NVR stand-in listening on http://127.0.0.1:" + port);
    }

    /** A system property nvr.KEY, where set, stands in for the file's KEY. */
    private String setting(String key, String fallback) {
        return System.getProperty("nvr." + key, settings.getProperty(key, fallback)).trim();
    }

    private List<String> list(String key) {
        List<String> items = new ArrayList<>();
        for (String item : setting(key, "").split(",")) {
            if (!item.isBlank()) items.add(item.trim());
        }
        return items;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorised(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"nvr\"");
                send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();
            if (path.length < 2 || !path[0].equals("api")) {
                notFound(exchange);
            } else if (method.equals("DELETE") && path.length == 3 && path[1].equals("events")) {
                String[] event = event(path[2]);
                if (event == null) {
                    notFound(exchange);
                } else {
                    synchronized (events) {
                        events.remove(event);
                    }
                    json(exchange, "{\"success\":true,\"message\":\"Event " + path[2] + " deleted\"}");
                }
            } else if (!method.equals("GET")) {
                send(exchange, 405, "text/plain", new byte[0]);
            } else if (path.length == 2 && path[1].equals("config")) {
                json(exchange, config());
            } else if (path.length == 2 && path[1].equals("stats")) {
                json(exchange, stats());
            } else if (path.length == 2 && path[1].equals("events")) {
                json(exchange, events(query(exchange)));
            } else if (path.length == 3 && path[1].equals("event")) {
                String[] event = event(path[2]);
                if (event == null) notFound(exchange);
                else json(exchange, "[" + eventJson(event) + "]");
            } else if (path.length == 4 && path[1].equals("events") && event(path[2]) != null
                    && (path[3].equals("snapshot.jpg") || path[3].equals("clip.mp4"))) {
                // Serves the same placeholder file for every event, whatever its has_clip and
                // has_snapshot columns say, where the NVR serves that event's own snapshot or
                // recording.
                file(exchange, path[3], path[3].endsWith(".jpg") ? "image/jpeg" : "video/mp4");
            } else if (path.length == 3 && path[2].equals("latest.jpg") && list("cameras").contains(path[1])) {
                // Every listed camera gets the same still image, where the NVR returns that
                // camera's newest frame.
                file(exchange, "latest.jpg", "image/jpeg");
            } else {
                notFound(exchange);
            }
        }
    }

    private boolean authorised(HttpExchange exchange) {
        String user = setting("user", "");
        String password = setting("password", "");
        if (user.isEmpty() || password.isEmpty()) return true;
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private String config() {
        StringJoiner cameras = new StringJoiner(",", "{", "}");
        for (String camera : list("cameras")) {
            String input = setting(camera + ".input", "rtmp://127.0.0.1/live/" + camera);
            cameras.add(quote(camera) + ":{\"best_image_timeout\":60,\"ffmpeg\":{\"inputs\":[{\"path\":"
                    + quote(input) + ",\"roles\":[\"detect\",\"rtmp\"]}]}}");
        }
        StringJoiner track = new StringJoiner(",", "[", "]");
        for (String label : list("track")) track.add(quote(label));
        return "{\"cameras\":" + cameras + ",\"objects\":{\"track\":" + track + "}}";
    }

    private String stats() throws IOException {
        StringJoiner storage = new StringJoiner(",", "{", "}");
        for (String location : list("storage")) {
            FileStore store = Files.getFileStore(Path.of(location));
            double total = store.getTotalSpace() / MB;
            double free = store.getUsableSpace() / MB;
            storage.add(quote(location) + ":{\"free\":" + Math.round(free) + ",\"mount_type\":"
                    + quote(store.type()) + ",\"total\":" + Math.round(total)
                    + ",\"used\":" + Math.round(total - free) + "}");
        }
        long uptime = (System.currentTimeMillis() - started) / 1000;
        // Only the service section is sent, with an empty temperature list, where the NVR's stats
        // also report its detectors and each camera.
        return "{\"service\":{\"storage\":" + storage + ",\"temperature\":[],\"uptime\":" + uptime
                + ",\"version\":" + quote(setting("version", "0")) + "}}";
    }

    private String events(Map<String, String> query) {
        String camera = query.get("camera");
        String label = query.get("label");
        // Only camera, label and limit narrow the list; other filters of the NVR's events API,
        // such as before and after, are ignored.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
        List<String[]> matching = new ArrayList<>();
        synchronized (events) {
            for (String[] event : events) {
                if ((camera == null || event[1].equals(camera)) && (label == null || event[2].equals(label))) {
                    matching.add(event);
                }
            }
        }
        matching.sort(Comparator.comparingDouble((String[] event) -> Double.parseDouble(event[4])).reversed());
        StringJoiner array = new StringJoiner(",", "[", "]");
        for (String[] event : matching.subList(0, Math.min(limit, matching.size()))) array.add(eventJson(event));
        return array.toString();
    }

    private String[] event(String id) {
        synchronized (events) {
            for (String[] event : events) {
                if (event[0].equals(id)) return event;
            }
        }
        return null;
    }

    private static String eventJson(String[] event) {
        // Fields not kept in events.csv are fixed here: false_positive is always false, and
        // thumbnail and zones are always empty, where the NVR fills them in for each event.
        return "{\"id\":" + quote(event[0]) + ",\"camera\":" + quote(event[1]) + ",\"label\":" + quote(event[2])
                + ",\"top_score\":" + event[3] + ",\"start_time\":" + event[4] + ",\"end_time\":" + event[5]
                + ",\"has_clip\":" + event[6] + ",\"has_snapshot\":" + event[7]
                + ",\"false_positive\":false,\"thumbnail\":\"\",\"zones\":[]}";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void file(HttpExchange exchange, String name, String type) throws IOException {
        send(exchange, 200, type, Files.readAllBytes(folder.resolve(name)));
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "application/json", "{\"success\":false,\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
