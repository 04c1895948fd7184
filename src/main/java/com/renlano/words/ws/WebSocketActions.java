/*
 * Declares the callbacks through which WebSocketClient reports each server operation to its
 * listener. Most operations come as a triple: a Before method fired as the request is sent, then
 * one of Success or Error once the reply or a transport failure arrives. goToDuel, connectClosed
 * and unknownError stand alone. Several Success methods are also fired by events the server
 * pushes, not only by replies to this client's own requests.
 */
package com.renlano.words.ws;

import com.renlano.words.Duel;

public interface WebSocketActions
{
    /** ACTION */
    // ------------------------------------------------------------------------

    // connect
    void connectBefore();

    void connectClosed();

    void connectSuccess();

    void connectError(String message);

    // auth
    void authBefore();

    void authSuccess();

    void authError(String message);

    // duels
    void duelsBefore();

    /**
     * Fired both for the duels_list reply and for each onUpdateDuels push, so it can run many
     * times without a new request; the second argument is the result's single-duel field.
     */
    void duelsSuccess(Duel[] duels, Duel myDuel);

    void duelsError(String message);

    // create_duel
    void createDuelBefore();

    void createDuelSuccess(int duelId);

    void createDuelError(String message);

    // waitJoinDuel
    void waitJoinDuelBefore();

    void waitJoinDuelSuccess();

    void waitJoinDuelError(String message);

    // requestJoinDuel
    void requestJoinDuelBefore();

    /**
     * Fired only by a pushed request_duel action, with the duel and nick carried by that event.
     */
    void requestJoinDuelSuccess(Duel duel, String nick);

    void requestJoinDuelError(String message);

    // acceptRequestDuel
    void acceptRequestDuelBefore();

    void acceptRequestDuelSuccess();

    void acceptRequestDuelError(String message);

    // rejectRequestDuel
    void rejectRequestDuelBefore();

    void rejectRequestDuelSuccess();

    void rejectRequestDuelError(String message);

    // acceptWaitDuel
    void acceptWaitDuelBefore();

    void acceptWaitDuelSuccess();

    void acceptWaitDuelError(String message);

    // rejectWaitDuel
    void rejectWaitDuelBefore();

    void rejectWaitDuelSuccess();

    void rejectWaitDuelError(String message);

    // goToDuel
    void goToDuel(Duel duel);

    // loadedDuel
    void loadedDuelBefore();

    void loadedDuelSuccess(int word_id, boolean newGame, int timeout);

    void loadedDuelError(String message);

    // stepDuel
    void stepDuelBefore();

    /**
     * timeLeft is null when this answers the client's own guess and holds the server's value when
     * a step_duel event is pushed, so implementations must accept null.
     */
    void stepDuelSuccess(boolean myNext, String oldWord, Integer timeLeft);

    void stepDuelError(String errorMessage);

    // capitulate
    void capitulateBefore();

    void capitulateSuccess();

    void capitulateError(String errorMessage);

    // cancelDuel
    void cancelDuelBefore();

    void cancelDuelSuccess();

    void cancelDuelError(String errorMessage);

    // finishGame
    void finishGameBefore();

    void finishGameSuccess(boolean win);

    void finishGameError(String errorMessage);

    // cancelWait
    void cancelWaitBefore();

    void cancelWaitSuccess();

    void cancelWaitError(String errorMessage);

    // unknown error
    void unknownError(String message);
    // ------------------------------------------------------------------------
}
