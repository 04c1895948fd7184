/*
 * Gives every WebSocketActions callback an empty body, so a screen can extend it and override only
 * the events it cares about while the rest are dropped without effect. Being abstract, it must be
 * subclassed, for example as an anonymous class passed to the WebSocketClient constructor.
 */
package com.renlano.words.ws;

import com.renlano.words.Duel;

public abstract class WebSocketActionsObject implements WebSocketActions
{
    // connect
    @Override
    public void connectBefore() {

    }

    @Override
    public void connectSuccess() {

    }

    @Override
    public void connectError(String message) {

    }

    /**
     * Left empty, a dropped connection goes unnoticed by any subclass that does not override it;
     * WebSocketClient itself only clears its started flag before calling this.
     */
    @Override
    public void connectClosed() {

    }

    // auth
    @Override
    public void authBefore() {

    }

    @Override
    public void authSuccess() {

    }

    @Override
    public void authError(String message) {

    }

    // duels
    @Override
    public void duelsBefore() {

    }

    /**
     * Receives both the duels_list reply and every onUpdateDuels push, so an override runs
     * repeatedly for one screen.
     */
    @Override
    public void duelsSuccess(Duel[] duels, Duel myDuel) {

    }

    @Override
    public void duelsError(String message) {

    }

    // create_duel
    @Override
    public void createDuelBefore() {

    }

    @Override
    public void createDuelSuccess(int duelId) {

    }

    @Override
    public void createDuelError(String message) {

    }

    // waitJoinDuel
    @Override
    public void waitJoinDuelBefore() {

    }

    @Override
    public void waitJoinDuelSuccess() {

    }

    @Override
    public void waitJoinDuelError(String message) {

    }

    // requestJoinDuel
    @Override
    public void requestJoinDuelBefore() {

    }

    @Override
    public void requestJoinDuelSuccess(Duel myDuel, String nick) {

    }

    @Override
    public void requestJoinDuelError(String message) {

    }

    // acceptRequestDuel
    @Override
    public void acceptRequestDuelBefore() {

    }

    /**
     * Called after this client's own accept_duel reply and on a pushed accept_duel action; in both
     * cases goToDuel follows at once.
     */
    @Override
    public void acceptRequestDuelSuccess() {

    }

    @Override
    public void acceptRequestDuelError(String message) {

    }

    // rejectRequestDuel
    @Override
    public void rejectRequestDuelBefore() {

    }

    @Override
    public void rejectRequestDuelSuccess() {

    }

    @Override
    public void rejectRequestDuelError(String message) {

    }

    // acceptWaitDuel
    @Override
    public void acceptWaitDuelBefore() {

    }

    @Override
    public void acceptWaitDuelSuccess() {

    }

    @Override
    public void acceptWaitDuelError(String message) {

    }

    // rejectWaitDuel
    @Override
    public void rejectWaitDuelBefore() {

    }

    @Override
    public void rejectWaitDuelSuccess() {

    }

    @Override
    public void rejectWaitDuelError(String message) {

    }

    // goToDuel
    @Override
    public void goToDuel(Duel duel) {

    }

    // loadedDuel
    @Override
    public void loadedDuelBefore() {

    }

    @Override
    public void loadedDuelSuccess(int word_id, boolean newGame, int timeout) {

    }

    @Override
    public void loadedDuelError(String message) {

    }

    // stepDuel
    @Override
    public void stepDuelBefore() {

    }

    /**
     * timeLeft arrives as null after this client's own guess, so an override must check it before
     * unboxing.
     */
    @Override
    public void stepDuelSuccess(boolean myNext, String oldWord, Integer timeLeft) {

    }

    @Override
    public void stepDuelError(String errorMessage) {

    }

    // capitulate
    @Override
    public void capitulateBefore() {

    }

    @Override
    public void capitulateSuccess() {

    }

    @Override
    public void capitulateError(String errorMessage) {

    }

    // cancelDuel
    @Override
    public void cancelDuelBefore() {

    }

    @Override
    public void cancelDuelSuccess() {

    }

    @Override
    public void cancelDuelError(String errorMessage) {

    }

    // finishGame
    @Override
    public void finishGameBefore() {

    }

    /**
     * Only reached for a finish action with code 200; a finish action with any other code produces
     * no callback at all.
     */
    @Override
    public void finishGameSuccess(boolean win) {

    }

    @Override
    public void finishGameError(String errorMessage) {

    }

    // cancelWait
    @Override
    public void cancelWaitBefore() {

    }

    /**
     * Also fired by a pushed cancel_wait action, not only by the reply to cancelWaitDuel.
     */
    @Override
    public void cancelWaitSuccess() {

    }

    @Override
    public void cancelWaitError(String errorMessage) {

    }

    @Override
    public void unknownError(String message) {

    }
}
