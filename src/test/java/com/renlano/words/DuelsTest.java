/*
 * Drives the duel screens end to end against WampStandIn, with other players connected as raw WAMP
 * clients to the same server. Each test resets the server before it runs and closes the extra
 * clients afterwards. openDuels stores a nick and a ball count, launches, and taps Duels until the
 * list or the empty text appears. Player.call sends a CALL and polls the received messages for the
 * answer with the same id, while action finds the events pushed to that player.
 */
package com.renlano.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlano.standin.WampStandIn;
import com.renlano.words.activities.GeneralActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The duel jobs from menu → Duels, against WampStandIn; the other player is a plain WAMP client. */
public class DuelsTest extends AppTestBase {
    /**
     * Another device speaking WAMP v1 directly: each message is a JSON array whose first element
     * is its type, with 2 for CALL and 5 for SUBSCRIBE.
     */
    static class Player extends WebSocketClient {
        /**
         * Filled on the socket's thread and read on the test thread, hence a copy-on-write list.
         */
        final List<JsonNode> got = new CopyOnWriteArrayList<>();
        int calls;

        Player(String device, String nick) throws Exception {
            super(URI.create("ws://words.example:8080"));
            connectBlocking();
            // Subscribes to the topic named after the device before authenticating, so the events
            // aimed at this device land in got.
            send("[5,\"onAction#deviceId" + device + "\"]");
            call("auth", device, nick);
        }

        /** A CALLRESULT's result, or a CALLERROR's error URI. */
        JsonNode call(String proc, Object... args) throws Exception {
            // Ids c1, c2 and so on are unique per player, so each answer is matched to its own
            // call.
            String id = "c" + ++calls;
            List<Object> msg = new ArrayList<>(Arrays.asList(2, id, proc));
            msg.addAll(Arrays.asList(args));
            send(new ObjectMapper().writeValueAsString(msg));
            // Polls up to 500 times at 10 ms, about five seconds in all. In a CALLRESULT or
            // CALLERROR the third element holds the result or the error URI.
            for (int i = 0; i < 500; i++, Thread.sleep(10)) {
                for (JsonNode m : got) if (m.path(1).asText().equals(id)) return m.path(2);
            }
            throw new AssertionError(proc);
        }

        /** The last event with this action and, if given, this word. */
        JsonNode action(String name, String... word) {
            JsonNode found = null;
            for (JsonNode m : got) {
                JsonNode e = m.path(2);
                // Later matches replace earlier ones, so the newest event wins; with no word
                // given, any event with this action counts.
                if (e.path("action").asText().equals(name) && (word.length == 0 || e.path("word").asText().equals(word[0]))) found = e;
            }
            return found;
        }

        @Override public void onMessage(String s) {
            try { got.add(new ObjectMapper().readTree(s)); } catch (Exception e) { throw new RuntimeException(e); }
        }
        @Override public void onOpen(ServerHandshake h) {}
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception e) {}
    }

    private final List<Player> players = new ArrayList<>();

    @Before
    public void resetServer() {
        WampStandIn.reset();
    }

    @After
    public void closePlayers() {
        for (Player p : players) p.close();
    }

    private Player player(String device, String nick) throws Exception {
        players.add(new Player(device, nick));
        return players.get(players.size() - 1);
    }

    private String str(int id, Object... args) {
        return activity.getString(id, args);
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lvDuelsList);
    }

    /** Menu → Duels with a stored nick, until the open-duel list has come. */
    private void openDuels(int balls) {
        // Written before launch, so the stored nick is found and the login dialog is skipped.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("nick", "Анна").putInt("balls", balls).commit();
        launch();
        tap(R.id.duels);
        // Either an adapter has been set or the empty-list text is shown; both mean the list
        // request has been answered.
        waitFor(() -> list().getAdapter() != null || text(R.id.tvLoader).equals(str(R.string.ws_no_duels)));
    }

    private void tapDuel() {
        list().performItemClick(null, 0, 0);
        settle();
    }

    private boolean lettersEnabled() {
        ViewGroup chars = (ViewGroup) activity.findViewById(R.id.plChars);
        // An empty letter board counts as not playable.
        boolean all = chars.getChildCount() > 0;
        for (int i = 0; i < chars.getChildCount(); i++) all &= chars.getChildAt(i).isEnabled();
        return all;
    }

    private boolean left(int count) {
        return text(R.id.tvWordInfo).equals(str(R.string.left_, count, 8));
    }

    @Test
    public void opensDuelsAfterNickAndReconnects() {
        // With the server down, the login path ends at the reconnect button and the disconnected
        // text.
        WampStandIn.stop();
        launch();
        tap(R.id.duels);
        ((EditText) dialog().findViewById(R.id.login_nick)).setText("Анна");
        tapInDialog(R.id.bYes);
        waitFor(() -> shown(R.id.bReconnect));
        assertEquals(str(R.string.ws_disconnected), text(R.id.tvLoader));
        WampStandIn.start();
        // Records every text the loader shows after the tap, so the connection steps and their
        // order can be checked.
        final List<String> steps = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tvLoader)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { steps.add(s.toString()); }
        });
        tap(R.id.bReconnect);
        waitFor(() -> text(R.id.tvLoader).equals(str(R.string.ws_no_duels)));
        assertEquals(Arrays.asList(str(R.string.ws_connect_to_server), str(R.string.ws_auth),
                str(R.string.ws_duels_load_before), str(R.string.ws_no_duels)), steps);
        // After a successful reconnect the button disappears and creating a duel becomes possible.
        assertFalse(shown(R.id.bReconnect));
        assertTrue(activity.findViewById(R.id.bCreateDuel).isEnabled());
    }

    @Test
    public void createsHighlightedDuelAndCancelsIt() throws Exception {
        Player boris = player("device-2", "Борис");
        openDuels(120);
        tap(R.id.bCreateDuel);
        // With no stored choice the dialog starts at bet 50 and one minute. Plus on the bet gives
        // 100, and minus on the timeout gives 30 seconds.
        assertEquals("50", dialogText(R.id.tvBetValue));
        assertEquals("01:00", dialogText(R.id.tvTimeoutValue));
        tapInDialog(R.id.bBetPlus);
        tapInDialog(R.id.bTimeoutMinus);
        tapInDialog(R.id.bYes);
        waitFor(() -> list().getCount() == 1 && shown(R.id.lvDuelsList));
        View row = list().getAdapter().getView(0, null, list());
        // The player's own duel row is drawn in this highlight colour.
        assertEquals(0xC800FF00, ((ColorDrawable) row.findViewById(R.id.rlLayout).getBackground()).getColor());
        assertEquals("100", ((TextView) row.findViewById(R.id.tvBet)).getText().toString());
        assertEquals("00:30", ((TextView) row.findViewById(R.id.tvTimeout)).getText().toString());
        // The other client sees the duel under this test's nick, which shows the create call
        // reached the server.
        assertEquals("Анна", boris.call("duels_list").path("duels").path(0).path("nick").asText());
        // While the player's own duel is open, only cancelling is offered.
        assertFalse(shown(R.id.bCreateDuel));
        tap(R.id.bCancelDuel);
        waitFor(() -> text(R.id.tvLoader).equals(str(R.string.ws_no_duels)));
        assertTrue(shown(R.id.bCreateDuel));
        assertEquals(0, boris.call("duels_list").path("duels").size());
        tap(R.id.bCreateDuel);
        // The dialog reopens with the last bet and timeout used, not the defaults.
        assertEquals("100", dialogText(R.id.tvBetValue));
        assertEquals("00:30", dialogText(R.id.tvTimeoutValue));
    }

    @Test
    public void joinsAnotherPlayersDuel() throws Exception {
        Player boris = player("device-2", "Борис");
        // Bet 100 with timeout 0; the duel id from the reply is used again later for the third
        // player's request.
        int id = boris.call("create_duel", 100, 0).path("duelId").asInt();
        openDuels(60);
        tapDuel();
        // With 60 balls against a bet of 100, the join is refused with a message naming both
        // numbers.
        assertEquals(str(R.string.ws_no_money_description, 100, 60), dialogMessage());
        tapInDialog(R.id.bYes);
        // Now there are enough balls, so the tap sends a join request and waits for it to be
        // accepted.
        GeneralActivity.preferences.edit().putInt("balls", 100).commit();
        tapDuel();
        assertEquals(str(R.string.ws_wait_accept), dialogMessage());
        waitFor(() -> boris.action("request_duel") != null);
        assertEquals("Анна", boris.action("request_duel").path("nick").asText());
        // Cancelling the wait tells the owner and closes the dialog.
        tapInDialog(R.id.bCancel);
        waitFor(() -> boris.action("cancel_wait") != null);
        assertNull(dialog());
        // A third player asks first, so this join is refused: the server's error text appears
        // under the join-error title.
        player("device-3", "Вера").call("wait_duel", id);
        tapDuel();
        waitFor(() -> "В эту дуэль уже просится другой игрок".equals(dialogMessage()));
        assertEquals(str(R.string.ws_duel_join_error), dialogText(R.id.title));
    }

    @Test
    public void answersJoinRequestsToOwnDuel() throws Exception {
        Player boris = player("device-2", "Борис");
        openDuels(0);
        tap(R.id.bCreateDuel);
        tapInDialog(R.id.bYes);
        waitFor(() -> list().getCount() == 1);
        // Duel id 1 is the first duel after the reset.
        boris.call("wait_duel", 1);
        waitFor(() -> dialog() != null);
        assertEquals(str(R.string.ws_duel_request, "Борис"), dialogText(R.id.title));
        // The rejection reaches the requester as reject_duel; a second request brings the dialog
        // back.
        tapInDialog(R.id.no);
        waitFor(() -> boris.action("reject_duel") != null);
        boris.call("wait_duel", 1);
        waitFor(() -> dialog() != null);
        tapInDialog(R.id.bYes);
        waitFor(() -> boris.action("accept_duel") != null && shown(R.id.tvDuelOpponent));
        // The duel's owner comes first in the opponent line.
        assertEquals("Анна против Борис", text(R.id.tvDuelOpponent));
        // After acceptance, the other side can start the duel and receives the word.
        assertEquals("пекарня", boris.call("start_duel").path("word").path("word").asText());
    }

    @Test
    public void playsTimedDuelToTheWin() throws Exception {
        Player boris = player("device-2", "Борис");
        // Bet 50 with a 30-second timeout; the test player has 100 balls.
        boris.call("create_duel", 50, 30);
        openDuels(100);
        tapDuel();
        waitFor(() -> boris.action("request_duel") != null);
        boris.call("accept_duel");
        // Both sides are ready, so the test waits for the other side's step event and a word-info
        // line showing 8.
        boris.call("ready_duel", "device-2", 1);
        waitFor(() -> boris.action("step_duel") != null && left(8));
        // Here the other player owns the duel, so that nick comes first, and the bet of 50 has
        // been taken from the 100 balls.
        assertEquals("Борис против Анна", text(R.id.tvDuelOpponent));
        assertEquals(str(R.string.ws_bet, 50), text(R.id.tvDuelBet));
        assertEquals("50", text(R.id.g_balls_text));
        // The other side moves first; the letters stay disabled until its guess arrives.
        assertFalse(lettersEnabled());
        boris.call("guess_word_duel", "пенка");
        waitFor(this::lettersEnabled);
        ViewGroup chars = (ViewGroup) activity.findViewById(R.id.plChars);
        // Types the word by tapping, for each letter, the first enabled button that shows it.
        for (char c : "репка".toCharArray()) {
            for (int i = 0; i < chars.getChildCount(); i++) {
                Button b = (Button) chars.getChildAt(i);
                if (b.isEnabled() && b.getText().toString().equals("" + c)) {
                    b.performClick();
                    break;
                }
            }
        }
        waitFor(() -> boris.action("step_duel", "репка") != null);
        // Two found words take the count from 8 to 6, the turn passes, and the balls go from 50 to
        // 51.
        assertTrue(left(6) && !lettersEnabled());
        assertEquals("51", text(R.id.g_balls_text));
        // stopped, the screen keeps no socket; started again it reloads without a new bet
        controller.pause().stop();
        // A guess made while the screen is stopped must not reach it, so the count stays at 6.
        boris.call("guess_word_duel", "нерпа");
        // Runs only the work that is already due, while the sleeps give the socket threads time to
        // deliver.
        for (int i = 0; i < 10; i++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();
        assertTrue(left(6));
        controller.start().resume();
        // On restart the screen reloads the duel, now at 5, and the balls stay at 51, so no second
        // bet is taken.
        waitFor(() -> left(5) && lettersEnabled());
        assertEquals("51", text(R.id.g_balls_text));
        // Moving fake time past the 30-second timeout ends this player's turns and shows the
        // wait-for-finish text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(lettersEnabled());
        assertEquals(str(R.string.ws_duel_wait_finish), text(R.id.tvDuelTimer));
        // The other side gives up, and the win pays 100, so the balls rise from 51 to 151.
        boris.call("capitulate");
        waitFor(() -> dialog() != null);
        assertEquals(str(R.string.congratulations_duel, 100), dialogMessage());
        assertEquals("151", text(R.id.g_balls_text));
        tapInDialog(R.id.bYes);
        // Closing the result dialog removes the stored duel word and returns to the list with
        // creating enabled.
        assertNull(Word.getDuelWord(activity));
        assertTrue(shown(R.id.bCreateDuel));
    }

    @Test
    public void offersUnfinishedDuel() throws Exception {
        // A client with the test's own device id starts a duel as this device and then
        // disconnects, leaving an unfinished duel for the app to find.
        Player me = player("test-device", "Анна"), boris = player("device-2", "Борис");
        me.call("create_duel", 0, 0);
        boris.call("wait_duel", 1);
        me.call("accept_duel");
        me.close();
        openDuels(0);
        assertEquals(str(R.string.ws_has_duel_description), dialogMessage());
        // Cancelling the offer returns to the menu, where play is shown; opening Duels again
        // offers the duel once more.
        dialog().cancel();
        settle();
        assertTrue(shown(R.id.play));
        tap(R.id.duels);
        waitFor(() -> str(R.string.ws_has_duel_description).equals(dialogMessage()));
        tapInDialog(R.id.bYes);
        waitFor(() -> shown(R.id.tvWord) && text(R.id.tvWord).equals("пекарня"));
        assertEquals("Анна против Борис", text(R.id.tvDuelOpponent));
        // Leaving the duel screen with back brings the offer back; declining it finishes the duel,
        // which the other side receives as a win.
        activity.onBackPressed();
        waitFor(() -> str(R.string.ws_has_duel_description).equals(dialogMessage()));
        tapInDialog(R.id.no);
        waitFor(() -> boris.action("finish") != null);
        assertTrue(boris.action("finish").path("win").asBoolean());
    }

    @Test
    public void reconnectsWhenResumedWithoutStop() {
        openDuels(0);
        controller.pause(); // e.g. a translucent screen on top
        // Pausing alone drops the socket and shows reconnect; resuming reconnects without a tap.
        waitFor(() -> shown(R.id.bReconnect));
        controller.resume();
        waitFor(() -> text(R.id.tvLoader).equals(str(R.string.ws_no_duels)));
        assertFalse(shown(R.id.bReconnect));
    }

    @Test
    public void duelScreenSurvivesRecreation() throws Exception {
        Player boris = player("device-2", "Борис");
        boris.call("create_duel", 0, 0);
        openDuels(0);
        tapDuel();
        waitFor(() -> boris.action("request_duel") != null);
        boris.call("accept_duel");
        waitFor(() -> shown(R.id.tvDuelOpponent));
        // recreate destroys and rebuilds the activity; the duel screen returns with the same
        // players, and no dialog is shown again.
        activity = controller.recreate().get();
        settle();
        assertEquals("Борис против Анна", text(R.id.tvDuelOpponent));
        assertNull(dialog());
    }
}
