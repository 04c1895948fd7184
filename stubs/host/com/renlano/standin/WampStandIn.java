// Stand-in for the game's duel server (WAMP v1 over a web socket on port 8080) that the app's
// com.renlano.words.ws.WebSocketClient talks to. Runs on the host (tests, launcher), never in the app.
package com.renlano.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one in-memory duel game under LOCK that all connections share, with players keyed by
 * device id so that they outlive their connection. Each CALL is answered by call(), which checks
 * and changes the players and duels and queues events in outbox; those events go out only after
 * the reply, to connections subscribed to "onUpdateDuels" or "onAction#deviceId" plus the device
 * id, and a call that throws discards them. Words are read from the words file on first need and
 * handed out in turn, wrapping round. reset() empties the game and gives each open connection a
 * new Session, so clients must call auth again.
 */
public final class WampStandIn {

    private static final int WELCOME = 0, CALL = 2, CALLRESULT = 3, CALLERROR = 4, SUBSCRIBE = 5,
            UNSUBSCRIBE = 6, EVENT = 8;
    private static final String WORDS_FILE = "stubs/host/online-words.txt";
    private static final String ERROR = "http://words.example/error#";
    private static final Set<String> PROCEDURES = Set.of("auth", "duels_list", "create_duel", "cancel",
            "wait_duel", "cancel_wait", "accept_duel", "reject_duel", "start_duel", "ready_duel",
            "guess_word_duel", "capitulate");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Object LOCK = new Object();

    private static Server server;

    // game state, guarded by LOCK
    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static final Map<Integer, Duel> duels = new TreeMap<>();
    private static final List<Object[]> outbox = new ArrayList<>();
    private static List<String[]> words;
    private static int lastDuelId, nextWord, lastSession;

    private static class Player {
        final String deviceId;
        String nick;
        Duel duel;   // own open duel, or the running one
        Duel asking; // open duel this player asked to join

        Player(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    private static class Duel {
        final int id, bet, timeout;
        final Player creator;
        Player opponent, asker, turn;
        boolean started;
        String[] word; // the word, then its sub-words
        final Map<String, Player> found = new LinkedHashMap<>();
        final Set<Player> ready = new HashSet<>(), loaded = new HashSet<>();

        Duel(int id, Player creator, int bet, int timeout) {
            this.id = id;
            this.creator = creator;
            this.bet = bet;
            this.timeout = timeout;
        }

        Player other(Player p) {
            return p == creator ? opponent : creator;
        }
    }

    /** Per connection: the authenticated player and the subscribed topics. */
    private static class Session {
        Player player;
        final Set<String> topics = new HashSet<>();
    }

    private static class CallError extends RuntimeException {
        final String uri;

        CallError(String uri, String message) {
            super(message);
            this.uri = uri;
        }
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Server s = new Server();
        s.start();
        try {
            if (!s.listening.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("WampStandIn did not start listening");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (s.failure != null) {
            throw new IllegalStateException("WampStandIn cannot listen on 127.0.0.1:8080", s.failure);
        }
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    public static synchronized void reset() {
        synchronized (LOCK) {
            players.clear();
            duels.clear();
            words = null;
            lastDuelId = 0;
            nextWord = 0;
            if (server != null) {
                for (WebSocket conn : server.getConnections()) {
                    conn.setAttachment(new Session());
                }
            }
        }
    }

    /** The web socket server; the game itself is in the static part of WampStandIn. */
    private static class Server extends WebSocketServer {
        final CountDownLatch listening = new CountDownLatch(1);
        volatile Exception failure;

        Server() {
            super(new InetSocketAddress("127.0.0.1", 8080));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            listening.countDown();
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) {
                failure = e;
                listening.countDown();
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (LOCK) {
                conn.setAttachment(new Session());
                send(conn, List.of(WELCOME, "standin-" + ++lastSession, 1, "WampStandIn/1"));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            // the player and its duels outlive the connection
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonNode msg;
            try {
                msg = JSON.readTree(text);
            } catch (IOException e) {
                return;
            }
            synchronized (LOCK) {
                Session session = conn.getAttachment();
                int type = msg.path(0).asInt(-1);
                // Only SUBSCRIBE, UNSUBSCRIBE and CALL are handled; WAMP v1 PREFIX and PUBLISH
                // messages and any other type are dropped without a reply, so an event a client
                // publishes reaches no subscriber here.
                if (type == SUBSCRIBE) {
                    session.topics.add(msg.path(1).asText());
                } else if (type == UNSUBSCRIBE) {
                    session.topics.remove(msg.path(1).asText());
                } else if (type == CALL && msg.path(1).isValueNode()) {
                    String callId = msg.path(1).asText();
                    try {
                        send(conn, List.of(CALLRESULT, callId, call(session, msg)));
                    } catch (RuntimeException e) {
                        CallError error = e instanceof CallError ? (CallError) e : new CallError("internal", "Ошибка сервера: " + e);
                        send(conn, List.of(CALLERROR, callId, ERROR + error.uri, error.getMessage()));
                        outbox.clear();
                    }
                    for (Object[] event : outbox) {
                        publish((String) event[0], event[1]);
                    }
                    outbox.clear();
                }
            }
        }

        private void publish(String topic, Object event) {
            for (WebSocket conn : getConnections()) {
                Session session = conn.getAttachment();
                if (session != null && session.topics.contains(topic)) {
                    send(conn, List.of(EVENT, topic, event));
                }
            }
        }
    }

    private static Map<String, Object> call(Session session, JsonNode msg) {
        // The procedure is matched as a bare name only; WAMP v1 also lets a client name it by a
        // full URI or by a CURIE set up with PREFIX, which is not expanded here, so such a call
        // fails as unknown_procedure.
        String proc = msg.path(2).asText();
        if (!PROCEDURES.contains(proc)) {
            throw new CallError("unknown_procedure", "Неизвестная процедура: " + proc);
        }
        if (proc.equals("auth")) {
            String deviceId = text(msg, 0), nick = text(msg, 1);
            session.player = players.computeIfAbsent(deviceId, Player::new);
            session.player.nick = nick;
            return ok();
        }
        Player p = session.player;
        if (p == null) {
            throw new CallError("not_authorized", "Сначала нужно авторизоваться");
        }
        Duel open = p.duel != null && !p.duel.started ? p.duel : null;
        Duel running = p.duel != null && p.duel.started ? p.duel : null;
        switch (proc) {
            case "duels_list":
                return ok("duels", openDuels(), "duel", running == null ? null : json(running, running.opponent));
            case "create_duel": {
                int bet = number(msg, 0), timeout = number(msg, 1);
                if (p.duel != null || p.asking != null) {
                    return refuse(400, "У вас уже есть дуэль или заявка на дуэль");
                }
                p.duel = new Duel(++lastDuelId, p, bet, timeout);
                duels.put(p.duel.id, p.duel);
                updateList();
                return ok("duelId", p.duel.id);
            }
            case "cancel":
                if (open == null) {
                    return refuse(404, "У вас нет открытой дуэли");
                }
                if (open.asker != null) {
                    open.asker.asking = null;
                    action(open.asker, "reject_duel");
                }
                duels.remove(open.id);
                p.duel = null;
                updateList();
                return ok();
            case "wait_duel": {
                Duel d = duels.get(number(msg, 0));
                if (d == null || d.started) {
                    return refuse(404, "Дуэль не найдена или уже началась");
                } else if (d.creator == p) {
                    return refuse(400, "Нельзя вызвать на дуэль самого себя");
                } else if (d.asker != null) {
                    return refuse(400, "В эту дуэль уже просится другой игрок");
                } else if (p.duel != null || p.asking != null) {
                    return refuse(400, "У вас уже есть дуэль или заявка на дуэль");
                }
                d.asker = p;
                p.asking = d;
                action(d.creator, "request_duel", "duel", json(d, p), "nick", p.nick);
                return ok();
            }
            case "cancel_wait": {
                Duel d = p.asking;
                if (d == null) {
                    return refuse(404, "У вас нет заявки на дуэль");
                }
                d.asker = null;
                p.asking = null;
                action(d.creator, "cancel_wait");
                return ok();
            }
            case "accept_duel":
            case "reject_duel": {
                if (open == null || open.asker == null) {
                    return refuse(404, "Нет заявки на вашу дуэль");
                }
                Player asker = open.asker;
                String[] word = proc.equals("accept_duel") ? nextWord() : null;
                open.asker = null;
                asker.asking = null;
                if (word == null) {
                    action(asker, "reject_duel");
                    return ok();
                }
                open.opponent = asker;
                asker.duel = open;
                open.started = true;
                open.turn = p;
                open.word = word;
                action(asker, "accept_duel", "duel", json(open, asker));
                updateList();
                return ok();
            }
            case "start_duel": {
                if (running == null) {
                    return refuse(404, "У вас нет начатой дуэли");
                }
                List<Object> subs = new ArrayList<>();
                for (int i = 1; i < running.word.length; i++) {
                    subs.add(obj("word", running.word[i], "guess", running.found.containsKey(running.word[i]) ? 1 : 0));
                }
                return ok("word", obj("word", running.word[0], "count", subs.size()), "words", subs,
                        "timeout", running.timeout, "myStep", running.turn == p, "newGame", running.loaded.add(p));
            }
            case "ready_duel":
                text(msg, 0); // the device id; the connection's player is the one that is ready
                if (running == null || running.id != number(msg, 1)) {
                    return refuse(404, "У вас нет такой начатой дуэли");
                }
                running.ready.add(p);
                if (running.ready.size() == 2) {
                    action(running.creator, "step_duel", "myStep", running.turn == running.creator);
                    action(running.opponent, "step_duel", "myStep", running.turn == running.opponent);
                }
                return ok();
            case "guess_word_duel": {
                String guess = text(msg, 0).trim();
                if (running == null) {
                    return refuse(404, "У вас нет начатой дуэли");
                } else if (running.turn != p) {
                    return refuse(400, "Сейчас ход соперника");
                }
                String word = null;
                for (int i = 1; i < running.word.length; i++) {
                    if (running.word[i].equalsIgnoreCase(guess)) {
                        word = running.word[i];
                    }
                }
                if (word == null) {
                    return refuse(400, "Такого слова нет в этой дуэли");
                } else if (running.found.containsKey(word)) {
                    return refuse(400, "Это слово уже отгадано");
                }
                running.found.put(word, p);
                Player other = running.other(p);
                running.turn = other;
                action(other, "step_duel", "word", word, "myStep", true);
                if (running.found.size() == running.word.length - 1) {
                    int mine = 0;
                    for (Player finder : running.found.values()) {
                        mine += finder == p ? 1 : 0;
                    }
                    int theirs = running.found.size() - mine;
                    action(p, "finish", "win", mine > theirs);
                    action(other, "finish", "win", theirs > mine);
                    end(running);
                }
                return ok("word", word, "myStep", false);
            }
            default: // capitulate
                if (running == null) {
                    return refuse(404, "У вас нет начатой дуэли");
                }
                action(running.other(p), "finish", "win", true);
                end(running);
                return ok();
        }
    }

    private static void end(Duel d) {
        duels.remove(d.id);
        d.creator.duel = null;
        d.opponent.duel = null;
    }

    private static String[] nextWord() {
        if (words == null) {
            words = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(Paths.get(WORDS_FILE), StandardCharsets.UTF_8)) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length > 1) {
                        words.add(parts);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (words.isEmpty()) {
            throw new IllegalStateException(WORDS_FILE + " has no words");
        }
        return words.get(nextWord++ % words.size());
    }

    private static List<Object> openDuels() {
        List<Object> list = new ArrayList<>();
        for (Duel d : duels.values()) {
            if (!d.started) {
                list.add(json(d, null));
            }
        }
        return list;
    }

    private static Map<String, Object> json(Duel d, Player opponent) {
        return obj("id", d.id, "nick", d.creator.nick, "opponentNick", opponent == null ? null : opponent.nick,
                "bet", d.bet, "timeout", d.timeout);
    }

    private static void updateList() {
        outbox.add(new Object[] {"onUpdateDuels", obj("code", 200, "duels", openDuels())});
    }

    private static void action(Player to, String action, Object... fields) {
        Map<String, Object> event = obj("action", action, "code", 200);
        event.putAll(obj(fields));
        outbox.add(new Object[] {"onAction#deviceId" + to.deviceId, event});
    }

    private static void send(WebSocket conn, Object message) {
        try {
            conn.send(JSON.writeValueAsString(message));
        } catch (Exception e) {
            // the connection is gone
        }
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object... fields) {
        Map<String, Object> result = obj("code", 200);
        result.putAll(obj(fields));
        return result;
    }

    private static Map<String, Object> refuse(int code, String message) {
        return obj("code", code, "message", message);
    }

    /** Call argument i as text (a JSON null reads as "null", like the app's string of a null id). */
    private static String text(JsonNode msg, int i) {
        JsonNode arg = msg.path(3 + i);
        if (arg.isMissingNode() || arg.isContainerNode()) {
            throw new CallError("bad_call", "Неверные параметры вызова");
        }
        return arg.asText();
    }

    private static int number(JsonNode msg, int i) {
        JsonNode arg = msg.path(3 + i);
        if (!arg.isIntegralNumber() || !arg.canConvertToInt()) {
            throw new CallError("bad_call", "Неверные параметры вызова");
        }
        return arg.asInt();
    }
}
