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
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's API and content servers: a loopback HTTP server on a free port. It keeps
 * users (hash, coins, owned presets, signed-in accounts, videos watched today), preset prices and
 * the used purchase tokens in memory and computes every answer from them, and serves the
 * configuration and tutorial files and any other file (preset zips, previews) from a folder. Not
 * the real service.
 */
public class StubServer {
    /** Coins for the first sign-in of an account (the shop's "Log in +100 FREE" row). */
    static final int SIGN_IN_BONUS = 100;
    /** Videos a user may be rewarded for per day (the earn screen's limit). */
    static final int DAILY_WATCH_LIMIT = 4;
    static final int VIDEO_REWARD = 20;
    /** Coins per store pack: the amount plus the shop's bonus. */
    static final Map<String, Integer> PACKS = Map.of("100_coins", 100, "200_coins", 250, "400_coins", 550, "800_coins", 1050);

    static class User {
        final String hash;
        int coins;
        final Set<String> presets = new LinkedHashSet<>();
        LocalDate watchDay;
        int watches;

        User(String hash) {
            this.hash = hash;
        }
    }

    private final HttpServer http;
    private final File folder;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> appUsers = new HashMap<>();
    private final Map<String, Integer> prices = new LinkedHashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();

    private StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port that serves files from the given folder. */
    public static StubServer start(File folder) throws IOException {
        return new StubServer(folder, 0);
    }

    /** Runs the server by hand: a folder to serve and a loopback port (8089 unless given). */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Stand-in server at " + server.url() + ", serving " + args[0]);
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

    /** The user hash a signed-in account's email belongs to, or null. */
    public synchronized String account(String email) {
        return accounts.get(email);
    }

    /** Sets how many rewarded videos the user has watched today. */
    public synchronized void setWatches(String userHash, int count) {
        User user = users.get(userHash);
        user.watchDay = LocalDate.now();
        user.watches = count;
    }

    public synchronized int watches(String userHash) {
        User user = users.get(userHash);
        return LocalDate.now().equals(user.watchDay) ? user.watches : 0;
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
                    JSONObject answer = answer(path[0], arg, query(exchange));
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

    private synchronized JSONObject answer(String action, String arg, Map<String, String> query) throws Exception {
        JSONObject json = new JSONObject();
        if (action.equals("authenticate")) {
            User user = users.get(authenticate(arg));
            return json.put("success", "1").put("hash", user.hash).put("coin_amount", String.valueOf(user.coins));
        }
        if (action.equals("verify_account")) {
            return verifyAccount(arg, query.get("hash"));
        }
        if (action.equals("verify_purchase") || action.equals("watch_count") || action.equals("reward_coins")
                || action.equals("buy_preset")) {
            User user = users.get(arg);
            return user == null ? json.put("success", "0") : coinsAnswer(action, user, query);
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

    /**
     * An account's email belongs to one user: on its first sign-in it is linked to the device's user
     * (or a new one when that user has an account already) and earns the sign-in bonus.
     */
    private JSONObject verifyAccount(String email, String deviceHash) throws Exception {
        if (email.isEmpty()) {
            return new JSONObject().put("success", "0");
        }
        String hash = accounts.get(email);
        if (hash == null) {
            User user = users.get(deviceHash);
            if (user == null || accounts.containsValue(user.hash)) {
                user = new User("user" + (users.size() + 1));
                users.put(user.hash, user);
            }
            user.coins += SIGN_IN_BONUS;
            accounts.put(email, user.hash);
            hash = user.hash;
        }
        return new JSONObject().put("success", "1").put("hash", hash)
                .put("coin_amount", String.valueOf(users.get(hash).coins));
    }

    /**
     * Store purchases credit their pack once per token ("-1" for a used token); rewarded videos
     * credit VIDEO_REWARD up to the daily limit ("-1" past it); presets cost their price ("-2" too
     * few coins, "-3" owned already). "0" is a request that names nothing known.
     */
    private JSONObject coinsAnswer(String action, User user, Map<String, String> query) throws Exception {
        JSONObject json = new JSONObject();
        if (action.equals("watch_count")) {
            return json.put("success", "1").put("watch_count", String.valueOf(watches(user.hash)));
        }
        String code;
        if (action.equals("verify_purchase")) {
            Integer coins = PACKS.get(query.get("sku"));
            String token = query.getOrDefault("token", "");
            code = coins == null || token.isEmpty() ? "0" : !usedTokens.add(token) ? "-1" : "1";
            user.coins += code.equals("1") ? coins : 0;
        } else if (action.equals("reward_coins")) {
            int watched = watches(user.hash);
            code = watched >= DAILY_WATCH_LIMIT ? "-1" : "1";
            if (code.equals("1")) {
                setWatches(user.hash, watched + 1);
                user.coins += VIDEO_REWARD;
            }
        } else {
            String preset = query.get("preset");
            Integer price = preset == null ? null : prices.get(preset);
            code = price == null ? "0" : user.presets.contains(preset) ? "-3" : user.coins < price ? "-2" : "1";
            if (code.equals("1")) {
                user.coins -= price;
                user.presets.add(preset);
            }
        }
        json.put("success", code);
        return code.equals("1") ? json.put("coin_amount", String.valueOf(user.coins)) : json;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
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
