/*
 * Wraps an Autobahn RPC and publish/subscribe connection for duels: it opens the socket,
 * authenticates the device, issues remote calls and listens on pushed topics, reporting every
 * outcome through the WebSocketActions listener given to the constructor. After connecting, onOpen
 * triggers auth, and a successful auth subscribes to this device's action topic; a successful duel
 * listing subscribes to list updates, and a created duel triggers a fresh listing. Each request
 * method fires the matching Before callback first, then maps result code 200 to Success and any
 * other code or transport error to Error with the message. The serverIsStarted flag is shared by
 * the open and close handlers and by the start and stop methods.
 */
package com.renlano.words.ws;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renlano.words.Duel;
import com.renlano.words.Functions;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.ws.result.WSCallResult;
import com.renlano.words.ws.result.WSCallResultAction;
import com.renlano.words.ws.result.WSCallResultCreateDuel;
import com.renlano.words.ws.result.WSCallResultGetDuels;
import com.renlano.words.ws.result.WSCallResultGuess;
import com.renlano.words.ws.result.WSCallResultStartDuel;

import de.tavendo.autobahn.Autobahn;
import de.tavendo.autobahn.AutobahnConnection;

public class WebSocketClient
{
    private final String TAG = "DEBUG_WS";

    /**
     * Created once per client; every call and subscription below goes through this single
     * connection.
     */
    private AutobahnConnection mConnection = new AutobahnConnection();

    /**
     * Android ID of the device, read once in the constructor; it is sent with auth and ready_duel
     * and also forms the name of this device's action topic.
     */
    private String device_id;
    private Context context;

    /**
     * True from the session's onOpen until onClose or stopSocketClient clears it; start and stop
     * poll it when the connection reports connected but onOpen has not yet set it.
     */
    private boolean serverIsStarted = false;

    /**
     * Receives every callback; assigned only in the constructor.
     */
    private WebSocketActions iActions;

    /**
     * Reads the static GeneralActivity.context, so that field must be set before any client is
     * built; the device ID is computed from it here, once.
     */
    public WebSocketClient(WebSocketActions iActions) {
        this.iActions = iActions;

        context = GeneralActivity.context;
        device_id = Functions.getAndroidID(context);
    }

    /**
     * Check WebSocket client
     */
    public boolean isConnected()
    {
        // Reports the Autobahn connection's own state, not serverIsStarted.
        return mConnection.isConnected();
    }

    /**
     * Start the connection
     */
    public void startSocketClient()
    {
        // Three cases: connected and started only logs; connected but not yet started re-checks
        // every 500 ms; not connected opens a new connection.
        if (mConnection.isConnected()) {
            if (serverIsStarted) {
                Log.d(TAG, "connection already exists");
            } else {
                // new Handler() binds to the calling thread's Looper, so this method must run on a
                // Looper thread such as the UI thread.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        startSocketClient();
                    }
                }, 500L);
            }
        } else {
            // Fired before connect so the listener can show progress; the outcome arrives later
            // through onOpen or onClose.
            iActions.connectBefore();

            // Protocol and port come from the Functions constants WS_PROTOCOL and WS_PORT.
            mConnection.connect(Functions.WS_PROTOCOL + "://words.example:" + Functions.WS_PORT, new Autobahn.SessionHandler() {
                @Override
                public void onOpen()
                {
                    // Set before the listener and auth run, so a start or stop that is polling
                    // sees the session as ready on its next check.
                    serverIsStarted = true;

                    iActions.connectSuccess();

                    Log.d(TAG, "Connected to " + Functions.WS_PROTOCOL + "://words.example:" + Functions.WS_PORT);

                    // Authentication is chained onto every successful open, so a reconnect
                    // authenticates again without the caller doing it.
                    auth();
                }

                @Override
                public void onClose(int code, String reason)
                {
                    // Cleared on any close, requested or not, so a later startSocketClient finds
                    // no connection and opens a fresh one.
                    serverIsStarted = false;

                    Log.d(TAG, "Connection lost.");

                    iActions.connectClosed();
                }
            });
        }
    }

    /**
     * Stop the connection
     */
    public void stopSocketClient()
    {
        // check client
        if (mConnection.isConnected()) {
            // A started session is disconnected at once; the flag is cleared first, so onClose
            // finds it already false. If the connection is not connected at all, nothing happens.
            if (serverIsStarted) {
                serverIsStarted = false;

                mConnection.disconnect();
            } else { // <--- wait connection
                // Still waiting for onOpen: retry every 500 ms until the flag is set, then
                // disconnect; this Handler also needs a Looper thread.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        stopSocketClient();
                    }
                }, 500L);
            }
        }
    }

    /* Websocket requests ----------------------------------------------------------------*/

    /**
     * WS - Login request
     *
     * Request for registration of user
     */
    public void auth()
    {
        iActions.authBefore();

        // A missing nick preference is sent as an empty string; the call arguments are the device
        // ID and the nick, in that order.
        String nick = GeneralActivity.preferences.getString("nick", "");

        mConnection.call("auth", WSCallResult.class, new Autobahn.CallHandler()
        {
            @Override
            public void onResult(Object result)
            {
                Log.d(TAG, "Result");

                // The cast relies on Autobahn decoding the reply into the WSCallResult class named
                // in the call.
                WSCallResult res = (WSCallResult) result;

                // The action subscription is requested before authSuccess, so it is already issued
                // when the listener reacts to success.
                if (res.getCode() == 200) {
                    /** got auth result */
                    subscribeActions();

                    /** --> FINISH auth */
                    iActions.authSuccess();
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH auth */
                    iActions.authError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc)
            {
                // A transport error reaches the same authError callback as a non-200 code, with
                // errorDesc as the message, so the listener cannot tell the two apart.
                Log.d(TAG, errorUri + "\n" + errorDesc);

                iActions.authError(errorDesc);
            }
        }, device_id, nick);
    }

    /**
     * WS - Get duels request
     *
     * Request for a list of games
     */
    public void getDuels()
    {
        iActions.duelsBefore();

        mConnection.call("duels_list", WSCallResultGetDuels.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResultGetDuels res = (WSCallResultGetDuels) result;

                // On 200 the listener is told first, then onUpdateDuels is subscribed; that
                // subscribe runs after every successful listing, including the one triggered by
                // createDuel.
                if (res.getCode() == 200) {
                    /** --> FINISH duels */
                    iActions.duelsSuccess(res.getDuels(), res.getDuel());

                    // subscribe update duels
                    subscribeUpdateDuels();
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH duels */
                    iActions.duelsError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc)
            {
                /** --> FINISH duels */
                iActions.duelsError(errorDesc);
                //------------------------------------------------------------------------------
            }
        });
    }

    /**
     * WS - Create duel request
     *
     * Request to create a duel
     */
    public void createDuel(int bet, int timeout)
    {
        // Fired synchronously, ahead of the call itself, like every Before callback in this class.
        iActions.createDuelBefore();

        // bet and timeout are sent as the two call arguments, in that order, and the reply carries
        // the new duel's ID.
        mConnection.call("create_duel", WSCallResultCreateDuel.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResultCreateDuel res = (WSCallResultCreateDuel) result;

                // After the new ID is reported, getDuels reloads the list, which fires duelsBefore
                // and, on success, duelsSuccess and another onUpdateDuels subscription.
                if (res.getCode() == 200) {
                    /** --> FINISH create_duel */
                    iActions.createDuelSuccess(res.getDuelId());
                    //------------------------------------------------------------------------------

                    // call getDuels
                    getDuels();
                } else {
                    /** --> FINISH create_duel */
                    iActions.createDuelError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc)
            {
                /** --> FINISH create_duel */
                iActions.createDuelError(errorDesc);
                //------------------------------------------------------------------------------
            }
        }, bet, timeout);
    }

    /**
     * WS - Join duel request
     *
     * Request to join an existing duel
     * @param duel Duel
     */
    public void waitJoinDuel(final Duel duel)
    {
        iActions.waitJoinDuelBefore();

        // Only the duel's ID is sent, so duel must be non-null; the reply is a plain WSCallResult
        // read only for its code and message.
        mConnection.call("wait_duel", WSCallResult.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResult res = (WSCallResult) result;

                if (res.getCode() == 200) {
                    /** --> FINISH wait_duel */
                    iActions.waitJoinDuelSuccess();
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH wait_duel */
                    iActions.waitJoinDuelError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc)
            {
                /** --> FINISH wait_duel */
                iActions.waitJoinDuelError(errorDesc);
                //------------------------------------------------------------------------------
            }
        }, duel.getId());
    }

    /**
     * WS - Cancel duel request
     *
     * Request to joining cancelation
     */
    public void cancelWaitDuel()
    {
        iActions.cancelWaitBefore();

        // Sent with no arguments; cancelWaitSuccess can also arrive unrequested from a pushed
        // cancel_wait action in subscribeActions.
        mConnection.call("cancel_wait", WSCallResult.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResult res = (WSCallResult) result;

                if (res.getCode() == 200) {
                    /** --> FINISH cancel_wait */
                    iActions.cancelWaitSuccess();
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH cancel_wait */
                    iActions.cancelWaitError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                /** --> FINISH cancel_wait */
                iActions.cancelWaitError(errorDesc);
                //------------------------------------------------------------------------------
            }
        });
    }

    /**
     * WS - Accept request to duel
     *
     * Accepting a request to join
     * @param duel Duel
     */
    public void acceptDuel(final Duel duel)
    {
        iActions.acceptRequestDuelBefore();

        // The duel argument is not sent with the call; the handler keeps it and hands it to
        // goToDuel once the server answers 200.
        mConnection.call("accept_duel", WSCallResult.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResult res = (WSCallResult) result;

                // On 200, acceptRequestDuelSuccess is followed at once by goToDuel, the same pair
                // a pushed accept_duel action fires.
                if (res.getCode() == 200) {
                    /** --> FINISH accept_duel */
                    iActions.acceptRequestDuelSuccess();

                    // GO TO duel
                    iActions.goToDuel(duel);
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH accept_duel */
                    iActions.acceptRequestDuelError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc)
            {
                /** --> FINISH accept_duel */
                iActions.acceptRequestDuelError(errorDesc);
                //------------------------------------------------------------------------------
            }
        });
    }

    /**
     * WS - Reject request to join the duel
     *
     * Rejecting a request to join
     * @param duel Duel
     */
    public void rejectDuel(final Duel duel)
    {
        iActions.rejectRequestDuelBefore();

        mConnection.call("reject_duel", WSCallResult.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResult res = (WSCallResult) result;

                // Success goes to rejectRequestDuelSuccess, which a pushed reject_duel action also
                // fires, so the listener gets the same callback for this reply and for that event.
                if (res.getCode() == 200) {
                    /** --> FINISH reject_duel */
                    iActions.rejectRequestDuelSuccess();
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH reject_duel */
                    iActions.rejectRequestDuelError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                /** --> FINISH reject_duel */
                iActions.rejectRequestDuelError(errorDesc);
                //------------------------------------------------------------------------------
            }
        });
    }

    /**
     * WS - Loaded duel for sync start
     *
     * Request the moment to load data duel
     * @param duel_id id of duel
     */
    public void loadDuel(int duel_id)
    {
        iActions.loadedDuelBefore();

        mConnection.call("start_duel", WSCallResultStartDuel.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResultStartDuel res = (WSCallResultStartDuel) result;

                // On 200, res.save() is called before the listener so whatever it persists is
                // already in place, and its int return is passed on as word_id with the new-game
                // flag and timeout.
                if (res.getCode() == 200) {
                    /** save duel data */
                    int word_id = res.save();

                    Log.d(TAG, "start_duel");

                    /** --> FINISH start_duel */
                    iActions.loadedDuelSuccess(word_id, res.isNewGame(), res.getTimeout());
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH start_duel */
                    iActions.loadedDuelError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                /** --> FINISH start_duel */
                iActions.loadedDuelError(errorDesc);
                //------------------------------------------------------------------------------
            }
        });
    }

    /**
     * ws emit ready_duel
     *
     * ready for duel
     * @param duel_id id of duel
     */
    public void readyDuel(int duel_id)
    {
        // Passes no handler, so the reply is neither read nor reported and no Before callback
        // fires; the arguments are the device ID and the duel ID.
        mConnection.call("ready_duel", WSCallResult.class, null, device_id, duel_id);
    }

    /**
     * WS - Step duel
     *
     * Request to step the duel
     */
    public void guess(String word, int duel_id)
    {
        iActions.stepDuelBefore();

        mConnection.call("guess_word_duel", WSCallResultGuess.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResultGuess res = (WSCallResultGuess) result;

                // This reply carries no time value, so stepDuelSuccess gets null for timeLeft
                // here, while a pushed step_duel action supplies the server's number.
                if (res.getCode() == 200) {
                    /** --> FINISH guess_word_duel */
                    iActions.stepDuelSuccess(res.isMyStep(), res.getWord(), null);
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH guess_word_duel */
                    iActions.stepDuelError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                /** --> FINISH guess_word_duel */
                iActions.stepDuelError(errorDesc);
                //------------------------------------------------------------------------------
            }
        }, word);
    }

    /**
     * WS - Capitulate
     *
     * Admit the defeat
     */
    public void capitulate()
    {
        iActions.capitulateBefore();

        // Sent without arguments; only the code and message of the reply are read.
        mConnection.call("capitulate", WSCallResult.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResult res = (WSCallResult) result;

                if (res.getCode() == 200) {
                    /** --> FINISH capitulate */
                    iActions.capitulateSuccess();
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH capitulate */
                    iActions.capitulateError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                /** --> FINISH capitulate */
                iActions.capitulateError(errorDesc);
                //------------------------------------------------------------------------------
            }
        });
    }

    /**
     * ws emit cancel (duel)
     *
     * cancel duel after past duel
     */
    public void cancel()
    {
        iActions.cancelDuelBefore();

        mConnection.call("cancel", WSCallResult.class, new Autobahn.CallHandler() {
            @Override
            public void onResult(Object result)
            {
                WSCallResult res = (WSCallResult) result;

                // Success and failure go to the cancelDuel callbacks, which no pushed action in
                // subscribeActions fires.
                if (res.getCode() == 200) {
                    /** --> FINISH cancel */
                    iActions.cancelDuelSuccess();
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH cancel */
                    iActions.cancelDuelError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }

            @Override
            public void onError(String errorUri, String errorDesc) {
                /** --> FINISH cancel */
                iActions.cancelDuelError(errorDesc);
                //------------------------------------------------------------------------------
            }
        });
    }

    /* Websocket action subscriptions ----------------------------------------------------*/

    /**
     * WS - Update games
     *
     * Update game list data during the game search
     */
    public void subscribeUpdateDuels()
    {
        // Each pushed event is decoded as WSCallResultGetDuels, the same shape as the duels_list
        // reply, and handled like it, except that no further subscription is made.
        mConnection.subscribe("onUpdateDuels", WSCallResultGetDuels.class, new Autobahn.EventHandler()
        {
            @Override
            public void onEvent(String topic, Object result)
            {
                WSCallResultGetDuels res = (WSCallResultGetDuels) result;

                if (res.getCode() == 200) {
                    /** --> FINISH onUpdateDuels */
                    iActions.duelsSuccess(res.getDuels(), res.getDuel());
                    //------------------------------------------------------------------------------
                } else {
                    /** --> FINISH onUpdateDuels */
                    iActions.duelsError(res.getMessage());
                    //------------------------------------------------------------------------------
                }
            }
        });
    }
    
    /**
     * Unsubscribe from duel list updates (currently does nothing)
     */
    public void unsubscribeUpdateDuels()
    {
    }

    /**
     * WS - Actions
     *
     * wait of actions
     */
    public void subscribeActions()
    {
        // The topic is per device: with device ID abc it becomes onAction#deviceIdabc, and one
        // handler serves every action kind arriving on it.
        mConnection.subscribe("onAction#deviceId" + device_id, WSCallResultAction.class, new Autobahn.EventHandler() {
            @Override
            public void onEvent(String topic, Object result)
            {
                WSCallResultAction res = (WSCallResultAction) result;

                Log.d(TAG, "received action " + res.getAction());

                // Each event is matched against the action names below; since the names differ, at
                // most one branch runs per event, and an unrecognised action produces no callback.
                if (res.getAction().equals("request_duel")) { // join is request
                    if (res.getCode() == 200) {
                        /** --> FINISH onAction -> request_duel */
                        iActions.requestJoinDuelSuccess(res.getDuel(), res.getNick());
                        //------------------------------------------------------------------------------
                    } else {
                        /** --> FINISH onAction -> request_duel */
                        iActions.requestJoinDuelError(res.getMessage());
                        //------------------------------------------------------------------------------
                    }
                } if (res.getAction().equals("reject_duel")) { // join is rejected
                    // A pushed reject reuses the rejectRequestDuel callbacks, the same ones the
                    // reply to rejectDuel uses.
                    if (res.getCode() == 200) {
                        /** --> FINISH onAction -> reject_duel */
                        iActions.rejectRequestDuelSuccess();
                        //------------------------------------------------------------------------------
                    } else {
                        /** --> FINISH onAction -> reject_duel */
                        iActions.rejectRequestDuelError(res.getMessage());
                        //------------------------------------------------------------------------------
                    }
                }

                if (res.getAction().equals("accept_duel")) { // accept duel
                    // The duel to open comes from the event itself, unlike acceptDuel, which uses
                    // the duel it was given.
                    if (res.getCode() == 200) {
                        /** --> FINISH onAction -> accept_duel */
                        iActions.acceptRequestDuelSuccess();
                        //------------------------------------------------------------------------------

                        // GO TO duel
                        iActions.goToDuel(res.getDuel());
                    } else {
                        /** --> FINISH onAction -> accept_duel */
                        iActions.acceptRequestDuelError(res.getMessage());
                        //------------------------------------------------------------------------------
                    }
                }

                // step_duel reports non-200 codes as errors, but the finish and cancel_wait checks
                // further down act only on code 200 and drop any other code without a callback.
                if (res.getAction().equals("step_duel")) { // step duel
                    if (res.getCode() == 200) {
                        /** --> FINISH onAction -> step_duel */
                        Log.d(TAG, "timeLeft: " + res.getTimeLeft());
                        // Unlike guess, this path passes the server's timeLeft, which may be any
                        // value the result holds, including null.
                        iActions.stepDuelSuccess(res.isMyStep(), res.getWord(), res.getTimeLeft());
                        //------------------------------------------------------------------------------
                    } else {
                        /** --> FINISH onAction -> step_duel */
                        iActions.stepDuelError(res.getMessage());
                        //------------------------------------------------------------------------------
                    }
                }

                // finish game
                if (res.getAction().equals("finish") && res.getCode() == 200) {
                    /** --> FINISH onAction -> finish */
                    iActions.finishGameSuccess(res.isWin());
                    //------------------------------------------------------------------------------
                }

                // cancel wait
                if (res.getAction().equals("cancel_wait") && res.getCode() == 200) {
                    /** --> FINISH onAction -> cancel_wait */
                    iActions.cancelWaitSuccess();
                    //------------------------------------------------------------------------------
                }
            }
        });
    }
}
