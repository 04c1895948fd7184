// Stands in for the game's whole back end: the HTTP game server and the WAMP (duel) server.
package com.renlano.standin;

/** Starts both stand-in servers; each start() does nothing if its server already runs. */
public final class StandIn {
    private StandIn() {
    }

    public static void start() {
        HttpStandIn.start();
        WampStandIn.start();
    }
}
