// Stand-in for the project's outside servers in local runs: the hot-update file server and the
// analytics receiver. Run: java stubs/server/LocalServer.java PORT FOLDER [EVENTS_FILE]
// GET /<path> serves FOLDER; POST .../datareceiver/receive/v1/api (or debugApi) takes event batches,
// logging each event as a line to stdout and EVENTS_FILE; POST .../receiver/api/sdk/attr answers
// attribution from the _appInstall event received with the same _distinct_id.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Routes every request through handle: a GET reads a file under root and refuses any path that
 * normalizes to a place outside it, while any other method has its body read as JSON by the nested
 * parser. An event batch must be a JSON array of objects. installs keeps only the latest
 * _appInstall for each _distinct_id, and only in memory, so an attr lookup made before that event
 * arrives, or after a restart, gets status 1 with HTTP 200. Any parse or cast failure becomes a
 * 400 that carries the exception text.
 */
public class LocalServer {
    static Path root;
    static Path eventsFile;
    static final Map<Object, Map<?, ?>> installs = new HashMap<>(); // _distinct_id -> _appInstall event

    public static void main(String[] args) throws IOException {
        root = Paths.get(args[1]).toAbsolutePath().normalize();
        eventsFile = Paths.get(args.length > 2 ? args[2] : "events.log");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LocalServer::handle);
        server.start();   // the default executor handles one request at a time
        System.err.println("LocalServer on 127.0.0.1:" + server.getAddress().getPort() + " serving " + root);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                Path file = root.resolve(path.substring(1)).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) send(ex, 200, Files.readAllBytes(file));
                else send(ex, 404, "not found");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("datareceiver/receive/v1/api") || path.endsWith("datareceiver/receive/v1/debugApi")) {
                for (Object event : (List<?>) Json.parse(body)) {
                    String line = Json.write(event) + "\n";
                    System.out.print(line);
                    Files.writeString(eventsFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    Map<?, ?> ev = (Map<?, ?>) event;
                    if ("_appInstall".equals(ev.get("_event_name")) && ev.get("_distinct_id") != null) {
                        installs.put(ev.get("_distinct_id"), ev);
                    }
                }
                send(ex, 200, "{\"status\":0}");
            } else if (path.endsWith("receiver/api/sdk/attr")) {
                Map<?, ?> install = installs.get(((Map<?, ?>) Json.parse(body)).get("_distinct_id"));
                if (install == null) {
                    send(ex, 200, "{\"status\":1,\"msg\":\"no install event\"}");
                    return;
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("_distinct_id", install.get("_distinct_id"));
                Object props = install.get("properties");
                data.put("_channel", props instanceof Map ? ((Map<?, ?>) props).get("_channel") : null);
                data.put("install_time", install.get("_out"));
                data.put("attribution_platform", "local");
                send(ex, 200, "{\"status\":0,\"data\":" + Json.write(data) + "}");
            } else {
                send(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "bad request: " + e);
        }
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> BigDecimal (kept as written)
    static final class Json {
        String s;
        int i;

        static Object parse(String s) {
            Json j = new Json();
            j.s = s;
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing data at " + j.i);
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            ws();
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                char end = c == '{' ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == end) i++;
                else do {
                    if (c == '{') {
                        String k = str();
                        expect(':');
                        m.put(k, value());
                    } else {
                        l.add(value());
                    }
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != end) throw new IllegalArgumentException("bad separator at " + (i - 1));
                return c == '{' ? m : l;
            }
            if (c == '"') return str();
            for (Object lit : new Object[]{true, false, null}) {
                if (s.startsWith(String.valueOf(lit), i)) {
                    i += String.valueOf(lit).length();
                    return lit;
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    b.append(c);
                } else if (s.charAt(i) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    int k = "btnfr".indexOf(s.charAt(i));   // any other escape stands for itself
                    b.append(k >= 0 ? "\b\t\n\f\r".charAt(k) : s.charAt(i));
                    i++;
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
                }
                return b.append('"').toString();
            }
            if (v instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(write(e.getKey()) + ":" + write(e.getValue()));
                return j.toString();
            }
            if (v instanceof List) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object o : (List<?>) v) j.add(write(o));
                return j.toString();
            }
            return String.valueOf(v);   // BigDecimal, Boolean, null
        }
    }
}
