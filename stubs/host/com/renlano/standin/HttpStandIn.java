// Stands in for the game's HTTP server (https://game-server.example/): a plain local server that
// answers every path HttpQuery sends, from its word files and from what it has been sent so far.
package com.renlano.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTPS server on 127.0.0.1:443. The word files are read at start(); all state (served words,
 * word requests, scores, push keys) lives until stop().
 */
public final class HttpStandIn implements HttpHandler {
    private static final String ONLINE_WORDS = "stubs/host/online-words.txt";
    private static final String SEASON_WORDS = "src/main/assets/words.txt";
    private static final long WEEK_MS = TimeUnit.DAYS.toMillis(7);

    private static final ObjectMapper JSON = new ObjectMapper();
    private static HttpsServer server;

    /** A score; weekLevel is the level the player had when its week of reports began. */
    private record Player(String nick, int balls, int level, long time, int weekLevel, long weekStart) {}

    /** Lines of the stand-in's own list: word first, then its sub-words. */
    private final List<String[]> onlineWords;
    /** Sub-words of every word of both files, and the words each word can be made from. */
    private final Map<String, Set<String>> subWords = new HashMap<>();
    private final Map<String, Set<String>> madeFrom = new HashMap<>();
    private final Map<String, Integer> nextOnlineWord = new HashMap<>();
    private final Map<String, Set<String>> wordRequests = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, String> pushKeys = new HashMap<>();

    private HttpStandIn() throws IOException {
        onlineWords = readWords(ONLINE_WORDS);
        if (onlineWords.isEmpty()) {
            throw new IllegalStateException("no words in " + ONLINE_WORDS);
        }
        List<String[]> all = new ArrayList<>(onlineWords);
        all.addAll(readWords(SEASON_WORDS));
        for (String[] line : all) {
            String word = line[0].toLowerCase(Locale.ROOT);
            Set<String> subs = subWords.computeIfAbsent(word, k -> new TreeSet<>());
            for (int i = 1; i < line.length; i++) {
                String sub = line[i].toLowerCase(Locale.ROOT);
                subs.add(sub);
                madeFrom.computeIfAbsent(sub, k -> new TreeSet<>()).add(word);
            }
        }
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            SSLContext ssl = sslContext();
            HttpStandIn handler = new HttpStandIn();
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", handler);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("standin.keystore");
        String password = System.getProperty("standin.password");
        if (path == null || password == null) {
            throw new IllegalStateException("standin.keystore and standin.password must be set");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Word lines of a file split on blanks; empty and '#' lines are skipped. */
    private static List<String[]> readWords(String file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file), UTF_8)) {
            line = line.strip();
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line.split("\\s+"));
            }
        }
        return lines;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            reply = switch (exchange.getRequestURI().getPath()) {
                case "/get_online_word" -> onlineWord(need(q, "id"));
                case "/get_description" -> description(need(q, "word"));
                case "/word_add_request" -> wordRequest("add", need(q, "word"));
                case "/word_delete_request" -> wordRequest("delete", need(q, "word"));
                case "/send_balls" -> sendBalls(q);
                case "/get_top_players" -> topPlayers(need(q, "id"));
                case "/set_gcm_key" -> {
                    pushKeys.put(need(q, "id"), need(q, "key"));
                    yield obj("code", 200);
                }
                default -> {
                    status = 404;
                    yield obj("code", 404);
                }
            };
        } catch (IllegalArgumentException e) { // missing parameter, bad number or bad %-escape
            status = 400;
            reply = obj("code", 400, "error", String.valueOf(e.getMessage()));
        }
        byte[] body = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The next word of the list for this device, starting over when the list is used up. */
    private Object onlineWord(String id) {
        int n = nextOnlineWord.merge(id, 1, Integer::sum) - 1;
        String[] line = onlineWords.get(n % onlineWords.size());
        List<String> subs = List.of(line).subList(1, line.length);
        return obj("word", line[0], "count", subs.size(), "words", subs);
    }

    private Object description(String asked) {
        String word = asked.strip().toLowerCase(Locale.ROOT);
        Set<String> subs = subWords.getOrDefault(word, Set.of());
        Set<String> from = madeFrom.getOrDefault(word, Set.of());
        if (subs.isEmpty() && from.isEmpty()) {
            return obj("code", 404);
        }
        int letters = word.codePointCount(0, word.length());
        StringBuilder text = new StringBuilder("Слово «" + word + "»: " + letters + " "
                + plural(letters, "буква", "буквы", "букв") + ".");
        if (!subs.isEmpty()) {
            text.append(" Из его букв можно составить ").append(subs.size()).append(' ')
                    .append(plural(subs.size(), "слово", "слова", "слов")).append('.');
        }
        if (!from.isEmpty()) {
            List<String> some = new ArrayList<>(from).subList(0, Math.min(10, from.size()));
            text.append(" Его можно составить из букв ").append(from.size() == 1 ? "слова" : "слов")
                    .append(": ").append(String.join(", ", some))
                    .append(from.size() > some.size() ? " и ещё " + (from.size() - some.size()) : "")
                    .append('.');
        }
        String title = word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
        return obj("title", title, "description", text.toString());
    }

    /** Records an add or delete request for a word once; later ones are reported as already there. */
    private Object wordRequest(String kind, String word) {
        word = word.strip();
        boolean added = wordRequests.computeIfAbsent(kind, k -> new HashSet<>())
                .add(word.toLowerCase(Locale.ROOT));
        String what = kind.equals("add") ? "добавление" : "удаление";
        return obj("message", added
                ? "Заявка на " + what + " слова «" + word + "» принята и будет рассмотрена."
                : "Заявка на " + what + " слова «" + word + "» уже была отправлена ранее.");
    }

    /** Keeps a device's latest score; a player's first week starts at level 1, as in the game. */
    private Object sendBalls(Map<String, String> q) {
        long now = System.currentTimeMillis();
        Player old = players.get(need(q, "id"));
        boolean newWeek = old == null || now - old.weekStart() >= WEEK_MS;
        players.put(need(q, "id"), new Player(q.getOrDefault("nick", ""),
                Integer.parseInt(need(q, "balls")), Integer.parseInt(need(q, "level")), now,
                newWeek ? (old == null ? 1 : old.level()) : old.weekLevel(), newWeek ? now : old.weekStart()));
        return obj("code", 200);
    }

    /** All players by level, and this week's by the levels gained in their week; balls break ties. */
    private Object topPlayers(String id) {
        long weekAgo = System.currentTimeMillis() - WEEK_MS;
        List<Object> all = new ArrayList<>();
        List<Object> week = new ArrayList<>();
        players.entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<String, Player> e) -> e.getValue().level())
                        .thenComparing(e -> e.getValue().balls()).reversed())
                .forEach(e -> all.add(row(e, id)));
        players.entrySet().stream().filter(e -> e.getValue().time() >= weekAgo)
                .sorted(Comparator.comparing((Map.Entry<String, Player> e) -> e.getValue().level() - e.getValue().weekLevel())
                        .thenComparing(e -> e.getValue().balls()).reversed())
                .forEach(e -> week.add(row(e, id)));
        return obj("players", all, "week_players", week);
    }

    private static Object row(Map.Entry<String, Player> e, String id) {
        Player p = e.getValue();
        return obj("nick", p.nick(), "level", String.valueOf(p.level()),
                "week_level", String.valueOf(p.level() - p.weekLevel()), "iam", e.getKey().equals(id) ? 1 : 0);
    }

    /** Query parameters, %-decoded as UTF-8; the first value of a name wins. */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.putIfAbsent(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
        return params;
    }

    private static String need(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }

    private static String plural(int n, String one, String few, String many) {
        int d = n % 10;
        int dd = n % 100;
        return d == 1 && dd != 11 ? one : d >= 2 && d <= 4 && (dd < 12 || dd > 14) ? few : many;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
