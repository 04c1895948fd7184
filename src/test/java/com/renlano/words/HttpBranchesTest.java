/*
 * Robolectric tests of the online game's rarer server paths: a word bought with too few coins, an
 * error reply, an unknown word's description, a lost connection, a cancelled loader, and the
 * player's own row highlighted on both top-player pages. Each test drives the screens through the
 * OnlineBase helpers and waits on HttpQuery.task or the dialog state before asserting.
 */
package com.renlano.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.GridView;

import com.renlano.standin.HttpStandIn;
import com.renlano.words.fragments.GameOnlineFragment;
import com.renlano.words.httprequests.AsyncDescriptionGet;
import com.renlano.words.httprequests.AsyncWordsGet;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class HttpBranchesTest extends OnlineBase {
    GameOnlineFragment game() {
        return (GameOnlineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void newWordCostClampsAtZeroAndBadReplyDropsWord() {
        // With 15 coins a new online word is still fetched, but the balance stops at 0 instead of
        // going below zero, in the header and in the preferences alike.
        prefs().edit().putInt("balls", 15).commit();
        online("Игрок", true);
        assertEquals("0", text(R.id.g_balls_text));
        assertEquals(0, prefs().getInt("balls", -1));
        // A code 500 reply fed straight to the word callback must drop the stored online word and
        // show the maintenance toast, and the balance stays 0.
        new AsyncWordsGet(game()).onSuccess("{\"code\":500}");
        assertNull(Word.getOnlineWord(activity));
        assertEquals("Извините, на сервере технические работы", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("balls", -1));
    }

    @Test
    public void descriptionUnknownNoConnectionAndCancelled() {
        online("Игрок", true);
        type(subs().get(0));
        // Typing a sub-word sends a score report; waiting for HttpQuery.task to clear keeps it
        // from overlapping the description query below.
        waitFor(() -> HttpQuery.task == null); // its score sent
        new HttpQuery(new AsyncDescriptionGet(game(), "абырвалг"), false).send("get_description?word=абырвалг&id=test-device");
        waitForDialog();
        assertEquals("Ошибка", dialogTitle());
        assertEquals("Значение этого слова пока не известно", dialogMessage());
        tapInDialog(R.id.no);
        // With HttpStandIn stopped the lookup fails, so the dialog has no title and shows NO_INET;
        // the finally block restarts it even when an assertion fails.
        HttpStandIn.stop();
        try {
            tapCell(0);
            waitForDialog();
            assertFalse(dialog().findViewById(R.id.title).isShown());
            assertEquals(NO_INET, dialogMessage());
        } finally {
            HttpStandIn.start();
        }
        tapInDialog(R.id.no);
        GridView grid = words();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Cancelling the loader before its reply arrives must leave no dialog behind once the
        // query ends.
        dialog().cancel(); // the loader, before its reply
        waitFor(() -> HttpQuery.task == null);
        assertNull(dialog());
    }

    @Test
    public void ownRowHighlightedOnBothPages() {
        launch();
        score("Соперник", "rival", 25, 9);
        score("Я", "test-device", 3, 2);
        tap(R.id.top);
        for (int page = 0; page < 2; page++) {
            GridView grid = topPage(page);
            List<String> rows = rows(grid);
            assertTrue(rows.size() > 1);
            for (int i = 0; i < rows.size(); i++) {
                // Each row is built with a null convert view. Only the row that starts with the
                // own nick gets a background, and it must be that green.
                Drawable row = grid.getAdapter().getView(i, null, grid).getBackground();
                assertEquals(rows.get(i).startsWith("Я ("), row != null);
                if (row != null) assertEquals(Color.argb(200, 0, 255, 0), ((ColorDrawable) row).getColor());
            }
            assertTrue(rows.contains(page == 0 ? "Я (уровень 1)" : "Я (2 lvl.)"));
        }
    }
}
