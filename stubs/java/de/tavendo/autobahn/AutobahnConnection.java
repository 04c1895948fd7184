// Stand-in for de.tavendo.autobahn.AutobahnConnection (Autobahn Android's WAMP v1 client): WAMP v1
// over org.java_websocket, results and events mapped with Jackson onto private fields.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speaks WAMP v1 as JSON arrays led by the message type, over one Socket per connect(). connect()
 * marks any earlier socket abandoned and disconnect() marks it stopped; deliver() checks both
 * flags again on the main looper and drops replies and events that come later. call() numbers
 * calls from a counter kept across sockets and registers the handler before sending, so a quick
 * reply finds it; with no socket, after disconnect() or when sending fails, the handler gets a
 * not-connected error. Replies and events are decoded with Jackson into the registered type.
 * Closing clears pending calls and subscriptions, so waiting calls get no reply and topics must be
 * subscribed again.
 */
public class AutobahnConnection implements Autobahn {

    private static final int WELCOME = 0, CALL = 2, CALLRESULT = 3, CALLERROR = 4, SUBSCRIBE = 5, EVENT = 8;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Socket socket;
    private int lastCallId;

    public synchronized void connect(String wsUri, SessionHandler handler) {
        if (socket != null) {
            // a socket left behind by a new connect() closes without telling anyone
            socket.abandoned = true;
            socket.close();
        }
        socket = new Socket(URI.create(wsUri), handler);
        socket.connect();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.stopped = true;
            socket.close();
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.stopped && socket.isOpen();
    }

    public synchronized void call(String procUri, Class<?> resultType, final CallHandler handler, Object... args) {
        String callId = Integer.toString(++lastCallId);
        List<Object> message = new ArrayList<Object>(Arrays.asList(CALL, callId, procUri));
        message.addAll(Arrays.asList(args));
        if (socket != null && !socket.stopped) {
            socket.calls.put(callId, new Target(resultType, handler, null));
            if (socket.sendJson(message)) {
                return;
            }
            socket.calls.remove(callId);
        }
        if (handler != null) {
            post(new Runnable() {
                public void run() {
                    handler.onError("wamp:not-connected", "Нет соединения с сервером");
                }
            });
        }
    }

    public synchronized void subscribe(String topicUri, Class<?> eventType, EventHandler handler) {
        if (socket == null || socket.stopped) {
            return;
        }
        // subscribing again to a topic only replaces its handler
        if (socket.topics.put(topicUri, new Target(eventType, null, handler)) == null
                && !socket.sendJson(Arrays.asList(SUBSCRIBE, topicUri))) {
            socket.topics.remove(topicUri);
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Result type and handler of a pending call or of a subscription. */
    private static class Target {
        final Class<?> type;
        final CallHandler call;
        final EventHandler event;

        Target(Class<?> type, CallHandler call, EventHandler event) {
            this.type = type;
            this.call = call;
            this.event = event;
        }
    }

    /** One web socket with its pending calls and subscriptions. */
    private static class Socket extends WebSocketClient {
        final SessionHandler session;
        final Map<String, Target> calls = new ConcurrentHashMap<String, Target>();
        final Map<String, Target> topics = new ConcurrentHashMap<String, Target>();
        volatile boolean stopped, abandoned;

        Socket(URI uri, SessionHandler session) {
            super(uri);
            this.session = session;
        }

        boolean sendJson(Object message) {
            try {
                send(MAPPER.writeValueAsString(message));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** Runs task on the main looper unless this socket was disconnected or replaced by then. */
        void deliver(final Runnable task) {
            post(new Runnable() {
                public void run() {
                    if (!stopped && !abandoned) {
                        task.run();
                    }
                }
            });
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // the session opens with the server's WELCOME; a socket dropped while connecting closes
            if (stopped || abandoned) {
                close();
            }
        }

        @Override
        public void onMessage(String text) {
            try {
                JsonNode message = MAPPER.readTree(text);
                switch (message.path(0).asInt(-1)) {
                    case WELCOME:
                        deliver(new Runnable() {
                            public void run() {
                                session.onOpen();
                            }
                        });
                        break;
                    case CALLRESULT:
                    case CALLERROR:
                        callReply(message);
                        break;
                    case EVENT:
                        event(message.path(1).asText(), message.path(2));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // a malformed message is dropped
            }
        }

        private void callReply(JsonNode message) {
            final Target target = calls.remove(message.path(1).asText());
            if (target == null || target.call == null) {
                return;
            }
            Object result = null;
            String errorUri = message.path(2).asText(), errorDesc = message.path(3).asText();
            if (message.path(0).asInt() == CALLRESULT) {
                try {
                    result = MAPPER.treeToValue(message.path(2), target.type);
                } catch (Exception e) {
                    errorDesc = e.getMessage();
                }
                errorUri = "wamp:bad-result";
            }
            final Object value = result;
            final String uri = errorUri, desc = errorDesc;
            deliver(new Runnable() {
                public void run() {
                    if (value != null) {
                        target.call.onResult(value);
                    } else {
                        target.call.onError(uri, desc);
                    }
                }
            });
        }

        private void event(final String topicUri, JsonNode payload) throws Exception {
            final Target target = topics.get(topicUri);
            if (target != null) {
                final Object event = MAPPER.treeToValue(payload, target.type);
                deliver(new Runnable() {
                    public void run() {
                        target.event.onEvent(topicUri, event);
                    }
                });
            }
        }

        @Override
        public void onClose(final int code, final String reason, boolean remote) {
            calls.clear();
            topics.clear();
            post(new Runnable() {
                public void run() {
                    if (!abandoned) {
                        session.onClose(code, reason);
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            // onClose follows when the error ends the connection
        }
    }
}
