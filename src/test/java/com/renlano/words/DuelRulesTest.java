/*
 * Tests the duel rules apart from the screens. It checks the web-socket client's replies and
 * errors against the WampStandIn server, the saving of a started duel's word, and the create-duel
 * dialog's handling of stored choices. Each test launches the activity first, so the static
 * preferences exist.
 */
package com.renlano.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlano.standin.WampStandIn;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.dialogs.CreateDuelDialog;
import com.renlano.words.ws.WebSocketActionsObject;
import com.renlano.words.ws.WebSocketClient;
import com.renlano.words.ws.result.WSCallResultStartDuel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DuelRulesTest extends AppTestBase {
    @Test
    public void repliesEventsAndErrorsReachTheActions() {
        // Starts from an empty server state; the test expects id 1 for the first duel it creates.
        WampStandIn.reset();
        launch();
        final List<String> got = new ArrayList<>();
        WebSocketClient ws = new WebSocketClient(new WebSocketActionsObject() {
            public void authSuccess() { got.add("auth"); }
            public void duelsSuccess(Duel[] duels, Duel mine) { got.add("duels " + duels.length + (duels.length > 0 ? " " + duels[0].getBet() + "/" + duels[0].getTimeout() : "")); }
            public void duelsError(String m) { got.add("duels: " + m); }
            public void createDuelSuccess(int id) { got.add("created " + id); }
            public void cancelDuelSuccess() { got.add("cancelled"); }
            public void cancelDuelError(String m) { got.add("cancel: " + m); }
            public void loadedDuelError(String m) { got.add("load: " + m); }
            public void stepDuelError(String m) { got.add("step: " + m); }
        });
        // Called before connecting, so the first recorded entry is the no-connection error.
        ws.getDuels();
        settle();
        ws.startSocketClient();
        waitFor(() -> got.contains("auth"));
        // Nothing is open or started yet, so cancel, load and guess each come back as errors, in
        // the order they were sent. createDuel with bet 50 and timeout 30 then succeeds, and the
        // list update shows "50/30".
        ws.cancel();
        ws.loadDuel(1);
        ws.guess("рак", 1);
        ws.createDuel(50, 30);
        waitFor(() -> got.contains("duels 1 50/30"));
        ws.cancel();
        waitFor(() -> got.contains("duels 0"));
        // After stopping, a list request fails the same way as it did before connecting.
        ws.stopSocketClient();
        ws.getDuels();
        settle();
        // The whole sequence is compared, so an extra, missing or reordered callback fails the
        // test.
        assertEquals(Arrays.asList("duels: Нет соединения с сервером", "auth", "cancel: У вас нет открытой дуэли",
                "load: У вас нет начатой дуэли", "step: У вас нет начатой дуэли", "created 1", "duels 1 50/30",
                "cancelled", "duels 0", "duels: Нет соединения с сервером"), got);
    }

    private boolean saved(String word, boolean newGame) throws Exception {
        WSCallResultStartDuel res = new ObjectMapper().readValue("{\"code\":200,\"word\":{\"word\":\"" + word
                + "\",\"count\":2},\"words\":[{\"word\":\"рак\",\"guess\":1},{\"word\":\"пена\",\"guess\":0}],\"newGame\":"
                + newGame + "}", WSCallResultStartDuel.class);
        // save() returns the stored word's id, which must match the one getDuelWord reads back.
        assertEquals(res.save(), (int) Word.getDuelWord(activity).getId());
        return res.isNewGame();
    }

    @Test
    public void savedDuelWordIsNewGameOnlyWhenItsWordChanged() throws Exception {
        launch();
        // The server's newGame flag alone does not decide the result. The same word with newGame
        // true still gives false, and a different word gives true even with newGame false.
        assertFalse(saved("пекарня", false));
        assertFalse(saved("пекарня", true));
        assertTrue(saved("репа", false));
        Word word = Word.getDuelWord(activity);
        assertEquals("репа", word.getTitle());
        SubWord[] subs = word.getSubWords();
        // The new word's sub-words keep the guess flags from the reply: the first is found, the
        // second is not.
        assertEquals(1, (int) subs[0].getGuess());
        assertEquals(0, (int) subs[1].getGuess());
    }

    private String showDialog(int balls, int bet, int timeout) {
        GeneralActivity.preferences.edit().putInt("balls", balls).putInt("duel_bet", bet).putInt("duel_timeout", timeout).commit();
        new CreateDuelDialog().show(activity.getSupportFragmentManager(), null);
        settle();
        return ((TextView) dialog().findViewById(R.id.tvTimeoutValue)).getText().toString();
    }

    @Test
    public void createDialogClampsStoredChoices() {
        launch();
        // With 120 balls, a stored bet of 5 and a timeout of 30, the dialog shows bet 100 and
        // 10:00, and neither plus button is enabled.
        assertEquals("10:00", showDialog(120, 5, 30));
        assertEquals("100", ((TextView) dialog().findViewById(R.id.tvBetValue)).getText().toString());
        assertFalse(dialog().findViewById(R.id.bBetPlus).isEnabled() || dialog().findViewById(R.id.bTimeoutPlus).isEnabled());
        tapInDialog(R.id.bCancel);
        // Negative balls, bet and timeout give the no-timeout text and hide the bet row.
        assertEquals(activity.getString(R.string.duel_no_timeout), showDialog(-60, -2, -3));
        assertEquals(View.GONE, dialog().findViewById(R.id.rlBetValue).getVisibility());
    }
}
