/*
 * Stand-in for the servers the app talks to, none of which can be reached here: the app's service
 * API (AppConfig.API_BASE_URL, here under /api/) and the game servers (the early-result API under
 * any host path /api/android-app/, and the results API, RetrofitClient.BASE_URL, at /).
 * Needs only the JDK: java [-Dstub.version=3.0.0] stubs/StubServer.java PORT (0 picks a free port);
 * it prints the port it listens on, on 127.0.0.1.
 * - register_device.php remembers device IDs: is_new_user is true once per device.
 * - get_app_version.php answers the version that -Dstub.version gives (3.0.0 by default).
 * - get_buttons.php serves stubs/buttons.json, its {base} set to this server's own address.
 * - login.php, check_key_expiration.php and check_button_status.php are licence checks: they always
 *   refuse.
 * - The game servers count one-minute rounds from the clock. The early result of the current round
 *   is known (status true) in the second half of the minute; the results API serves the current
 *   round and the history of ended rounds, newest first.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    static final long ROUND_MS = 60_000;
    static final DateTimeFormatter ISSUE = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
    static final Set<String> devices = ConcurrentHashMap.newKeySet();
    static String base;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String buttons = Files.readString(Path.of(System.getProperty("stub.buttons", "stubs/buttons.json")));
        String version = System.getProperty("stub.version", "3.0.0");

        server.createContext("/api/register_device.php", ex -> {
            String device = form(ex).getOrDefault("device_id", "");
            if (device.isEmpty()) send(ex, "{\"success\":false,\"message\":\"device_id is required\"}");
            else send(ex, "{\"success\":true,\"data\":{\"is_new_user\":" + devices.add(device) + "}}");
        });
        server.createContext("/api/get_app_version.php",
                ex -> send(ex, "{\"success\":true,\"data\":{\"version\":\"" + version + "\"}}"));
        server.createContext("/api/get_buttons.php", ex -> send(ex,
                "{\"success\":true,\"data\":{\"buttons\":" + buttons.replace("{base}", base) + "}}"));
        for (String check : new String[] {"login.php", "check_key_expiration.php", "check_button_status.php"}) {
            server.createContext("/api/" + check,
                    ex -> send(ex, "{\"success\":false,\"message\":\"Invalid or unlicensed key\"}"));
        }
        server.createContext("/WinGo/WinGo_1M.json", ex -> {
            long current = System.currentTimeMillis() / ROUND_MS * ROUND_MS;
            send(ex, "{\"gameCode\":\"WinGo_1M\",\"intervalMinute\":1,\"state\":1,\"previous\":" + round(current - ROUND_MS)
                    + ",\"current\":" + round(current) + ",\"next\":" + round(current + ROUND_MS) + "}");
        });
        server.createContext("/WinGo/WinGo_1M/GetHistoryIssuePage.json", ex -> {
            long current = System.currentTimeMillis() / ROUND_MS * ROUND_MS;
            StringBuilder list = new StringBuilder();
            for (int i = 1; i <= 10; i++) {
                String issue = ISSUE.format(Instant.ofEpochMilli(current - i * ROUND_MS));
                int number = result(issue);
                String color = (number % 2 == 0 ? "red" : "green") + (number % 5 == 0 ? ",violet" : "");
                list.append(i > 1 ? "," : "").append("{\"issueNumber\":\"").append(issue).append("\",\"number\":\"")
                        .append(number).append("\",\"color\":\"").append(color).append("\"}");
            }
            send(ex, "{\"data\":{\"list\":[" + list + "]}}");
        });
        // Early results, under whichever path the page's host puts BasicResultApi.BASIC_GAME_API_PATH.
        server.createContext("/", ex -> {
            if (!ex.getRequestURI().getPath().endsWith("/api/android-app/early-wingo1-result")) {
                send(ex, 404, "{\"status\":false}");
                return;
            }
            long now = System.currentTimeMillis();
            String issue = ISSUE.format(Instant.ofEpochMilli(now));
            boolean known = now % ROUND_MS >= ROUND_MS / 2;
            send(ex, "{\"status\":" + known + ",\"result\":" + (known ? result(issue) : -1) + ",\"period\":\"" + issue + "\"}");
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static String round(long start) {
        return "{\"issueNumber\":\"" + ISSUE.format(Instant.ofEpochMilli(start)) + "\",\"startTime\":" + start
                + ",\"endTime\":" + (start + ROUND_MS) + "}";
    }

    // A round's number, 0 to 9, fixed by its issue number.
    static int result(String issue) {
        return (int) Math.floorMod(Long.parseLong(issue) * 7919 + 13, 10L);
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange ex, String json) throws IOException {
        send(ex, 200, json);
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
