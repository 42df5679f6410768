package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's API and content servers: a loopback HTTP server on a free port. It keeps
 * users (hash, coins, owned presets) and preset prices in memory and computes every answer from
 * them, and serves the configuration and tutorial files and any other file (preset zips, previews)
 * from a folder. Not the real service.
 */
public class StubServer {

    static class User {
        final String hash;
        int coins;
        final Set<String> presets = new LinkedHashSet<>();

        User(String hash) {
            this.hash = hash;
        }
    }

    private final HttpServer http;
    private final File folder;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> appUsers = new HashMap<>();
    private final Map<String, Integer> prices = new LinkedHashMap<>();

    private StubServer(File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port that serves files from the given folder. */
    public static StubServer start(File folder) throws IOException {
        return new StubServer(folder);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The user for an app hash, made on first use with no coins. */
    public synchronized String authenticate(String appHash) {
        String hash = appUsers.get(appHash);
        if (hash == null) {
            hash = "user" + (users.size() + 1);
            appUsers.put(appHash, hash);
            users.put(hash, new User(hash));
        }
        return hash;
    }

    public synchronized void setCoins(String userHash, int coins) {
        users.get(userHash).coins = coins;
    }

    public synchronized int coins(String userHash) {
        return users.get(userHash).coins;
    }

    public synchronized void own(String userHash, String preset) {
        users.get(userHash).presets.add(preset);
    }

    public synchronized Set<String> owned(String userHash) {
        return new LinkedHashSet<>(users.get(userHash).presets);
    }

    /** Makes a preset paid: it is listed as not free and costs that many coins. */
    public synchronized void setPrice(String preset, int coins) {
        prices.put(preset, coins);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/", "").split("/");
        String arg = path.length > 1 ? path[1] : "";
        try {
            switch (path[0]) {
                case "preset_config":
                    sendFile(exchange, "presets_configuration.json");
                    return;
                case "basic_tutorials":
                    sendFile(exchange, "basic_tutorials.json");
                    return;
                case "preset_tutorials":
                    sendFile(exchange, "preset_tutorials.json");
                    return;
                default:
                    JSONObject answer = answer(path[0], arg);
                    if (answer == null) {
                        // Any other path is a file of the folder (preset zips, previews, feeds).
                        sendFile(exchange, exchange.getRequestURI().getPath().substring(1));
                    } else {
                        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String action, String arg) throws Exception {
        JSONObject json = new JSONObject();
        if (action.equals("authenticate")) {
            User user = users.get(authenticate(arg));
            return json.put("success", "1").put("hash", user.hash).put("coin_amount", String.valueOf(user.coins));
        }
        if (!action.equals("get_balance") && !action.equals("user_presets")) {
            return null;
        }
        User user = users.get(arg);
        if (user == null) {
            return json.put("success", "0");
        }
        json.put("success", "1");
        if (action.equals("get_balance")) {
            return json.put("coin_amount", String.valueOf(user.coins));
        }
        return json.put("presets", new JSONArray(user.presets)).put("not_free", new JSONArray(prices.keySet()));
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
