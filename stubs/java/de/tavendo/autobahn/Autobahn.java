// Stand-in for de.tavendo.autobahn.Autobahn (Autobahn Android's WAMP v1 client API), reduced to
// what com.renlano.words.ws.WebSocketClient uses.
package de.tavendo.autobahn;

public interface Autobahn {

    /** Session events; both run on the main looper. */
    interface SessionHandler {
        void onOpen();

        void onClose(int code, String reason);
    }

    /** Outcome of a call; runs on the main looper. */
    interface CallHandler {
        void onResult(Object result);

        void onError(String errorUri, String errorDesc);
    }

    /** Event of a subscribed topic; runs on the main looper. */
    interface EventHandler {
        void onEvent(String topicUri, Object event);
    }
}
