/*
 * Robolectric tests of online mode and the top-player pages, with OnlineBase holding the shared
 * helpers. A test stores a nick, opens the online screen, waits until the word has loaded, then
 * types sub-words with the letter buttons and reads the grid, the header and the dialogs. Requests
 * go through HttpQuery, and HttpStandIn is stopped to force the no-connection paths and restarted
 * in finally blocks. Coin counts trace the costs: 50 coins drop to 30 for a word and to 20 for a
 * hint, and each found word adds 1.
 */
package com.renlano.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.renlano.standin.HttpStandIn;
import com.renlano.words.httprequests.AsyncSendBalls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Helpers for the online screens: the game's buttons, its word list and the top players' pages. */
abstract class OnlineBase extends AppTestBase {
    /**
     * Message every dialog must show when a request cannot reach the server.
     */
    static final String NO_INET = "Нет связи с сервером. Проверьте подключение к интернету";

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Menu → play → online mode with a stored nick; waits for the word unless told not to. */
    void online(String nick, boolean wait) {
        prefs().edit().putString("nick", nick).commit();
        launch();
        tap(R.id.play);
        tap(R.id.online_mode);
        // The wait is skipped when the server is down, because no word would ever load.
        if (wait) waitFor(this::loaded);
    }

    boolean loaded() {
        // Loaded means the refresh button is enabled again and the word field no longer shows the
        // loading text.
        return activity.findViewById(R.id.o_refresh_btn).isEnabled() && !text(R.id.tvWord).equals("Загрузка…");
    }

    /** Taps the letter buttons of a word. */
    void type(String word) {
        ViewGroup letters = activity.findViewById(R.id.plChars);
        for (char c : word.toCharArray()) {
            // For each letter only the first enabled button with that text is clicked, so a
            // repeated letter needs a second button. A letter with no enabled button is skipped
            // without error.
            for (int i = 0; i < letters.getChildCount(); i++) {
                Button b = (Button) letters.getChildAt(i);
                if (b.isEnabled() && b.getText().toString().equals(c + "")) {
                    b.performClick();
                    break;
                }
            }
        }
        settle();
    }

    List<String> subs() {
        List<String> subs = new ArrayList<>();
        // These are the sub-word titles of the stored online word, in stored order; a test's first
        // entry is the word expected in cell 0 once found.
        for (SubWord s : Word.getOnlineWord(activity).getSubWords()) subs.add(s.getTitle());
        return subs;
    }

    GridView words() {
        return activity.findViewById(R.id.gvSubWords);
    }

    String cell(int pos) {
        // getChildAt counts the grid's laid-out children, so pos indexes the rows on screen.
        return text(words().getChildAt(pos), R.id.row_text);
    }

    void tapCell(int pos) {
        GridView grid = words();
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        settle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String dialogTitle() {
        return text(dialog().getWindow().getDecorView(), R.id.title);
    }

    /** Waits for a shown dialog other than a loader. */
    void waitForDialog() {
        // The loader is also a dialog, so waiting for any dialog would return before the reply.
        waitFor(() -> dialog() != null && !dialog().findViewById(R.id.loader_image_view).isShown());
    }

    /** A score as a device sends it. */
    void score(String nick, String id, int balls, int level) {
        boolean[] done = {false};
        // Overriding onSuccess keeps only the flag, so the reply changes no screen. The score is
        // sent for any nick and device id, and the wait lasts until the server answers.
        new HttpQuery(new AsyncSendBalls(activity) {
            @Override
            public void onSuccess(String result) {
                done[0] = true;
            }
        }, false).send("send_balls?balls=" + balls + "&level=" + level + "&nick=" + nick + "&id=" + id);
        waitFor(() -> done[0]);
    }

    /** The rows of a top players page (0 weekly, 1 all-time) once loaded. */
    GridView topPage(int page) {
        ViewPager pager = activity.findViewById(R.id.top_players_pager);
        // The page grid is read once the loader dialog is gone and the pager holds both pages.
        waitFor(() -> dialog() == null && pager.getChildCount() == 2);
        return (GridView) pager.getChildAt(page).findViewById(R.id.top_players_grid);
    }

    static List<String> rows(GridView grid) {
        List<String> rows = new ArrayList<>();
        // A page whose adapter is still null gives an empty list.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) rows.add((String) grid.getAdapter().getItem(i));
        return rows;
    }
}

public class OnlineTest extends OnlineBase {
    @Test
    public void onlineModeAsksNickThenPlaysStoredAndNewWords() {
        // Starting with 50 coins: the first word costs 20, giving 30, and the first found sub-word
        // adds 1, giving 31.
        prefs().edit().putInt("balls", 50).commit();
        launch();
        tap(R.id.play);
        tap(R.id.online_mode);
        tapInDialog(R.id.bYes);
        EditText nick = dialog().findViewById(R.id.login_nick);
        // Confirming an empty nick keeps the dialog open with an error on the field.
        assertEquals("Ник не может быть пустым", nick.getError().toString());
        nick.setText("Игрок");
        tapInDialog(R.id.bYes);
        waitFor(this::loaded);
        assertEquals("Игрок", prefs().getString("nick", ""));
        Word word = Word.getOnlineWord(activity);
        assertEquals(word.getTitle(), text(R.id.tvWord));
        assertEquals(1, (int) word.getOnline());
        assertEquals(subs().size(), (int) word.getCount());
        assertEquals("30", text(R.id.g_balls_text));
        type(subs().get(0));
        assertEquals(subs().get(0), cell(0));
        assertEquals("31", text(R.id.g_balls_text));
        // left and opened again: the stored word goes on
        activity.onBackPressed();
        settle();
        tap(R.id.online_mode);
        assertEquals(word.getTitle(), text(R.id.tvWord));
        assertEquals(subs().get(0), cell(0));
        // refresh: a new word at any time, the refresh button off while it loads
        activity.findViewById(R.id.o_refresh_btn).performClick();
        assertFalse(activity.findViewById(R.id.o_refresh_btn).isEnabled());
        assertEquals("Загрузка…", text(R.id.tvWord));
        waitFor(this::loaded);
        Word next = Word.getOnlineWord(activity);
        assertNotEquals(word.getTitle(), next.getTitle());
        assertEquals(next.getTitle(), text(R.id.tvWord));
        assertEquals("11", text(R.id.g_balls_text));
        // all words found: the win dialog's button deletes it and fetches the next
        for (String sub : subs()) type(sub);
        waitForDialog();
        // Finding every sub-word raises the level to 2. Confirming the win dialog deletes the word
        // and fetches another, so storage holds one online word.
        assertEquals("2", text(R.id.g_level_text));
        tapInDialog(R.id.bYes);
        waitFor(this::loaded);
        assertNotEquals(next.getTitle(), text(R.id.tvWord));
        assertEquals(1, Word.getAll(activity).stream().filter(w -> w.getOnline() == 1).count());
    }

    @Test
    public void serverDownOffersToFetchAgain() {
        HttpStandIn.stop();
        try {
            online("Игрок", false);
            // With no word loaded, shuffle leads to the no-connection dialog, whose yes button
            // fetches again once the server is back.
            tap(R.id.ibShuffle); // no word yet to shuffle
            waitForDialog();
            assertEquals(NO_INET, dialogMessage());
            HttpStandIn.start();
            tapInDialog(R.id.bYes);
            waitFor(this::loaded);
            assertEquals(Word.getOnlineWord(activity).getTitle(), text(R.id.tvWord));
        } finally {
            HttpStandIn.start();
        }
    }

    @Test
    public void fullyGuessedStoredWordIsReplaced() {
        online("Игрок", true);
        String first = text(R.id.tvWord);
        for (String sub : subs()) type(sub);
        waitForDialog();
        activity.onBackPressed(); // the game left while its win dialog shows
        settle();
        tap(R.id.online_mode);
        waitFor(this::loaded);
        // A word left fully guessed is replaced on return, and the new word's first cell is masked
        // with "•".
        assertNotEquals(first, text(R.id.tvWord));
        assertTrue(cell(0).startsWith("•"));
    }

    @Test
    public void foundWordShowsItsDescription() {
        online("Игрок", true);
        String word = subs().get(0);
        type(word);
        // A masked cell asks nothing; a found one shows a description whose title starts with a
        // capital letter.
        tapCell(1); // still masked: nothing is asked
        assertNull(dialog());
        tapCell(0);
        waitForDialog();
        assertEquals(word.substring(0, 1).toUpperCase() + word.substring(1), dialogTitle());
        assertTrue(dialogMessage().startsWith("Слово «" + word + "»"));
    }

    @Test
    public void descriptionDeleteButtonSendsRequest() {
        online("Игрок", true);
        String word = subs().get(0);
        type(word);
        tapCell(0);
        waitForDialog();
        // bCancel in the description dialog sends a deletion request. Its reply replaces the
        // dialog, and a failed send shows its own message.
        tapInDialog(R.id.bCancel);
        waitForDialog();
        assertEquals("Удаление слова", dialogTitle());
        assertTrue(dialogMessage().startsWith("Заявка на удаление слова «" + word + "»"));
        tapInDialog(R.id.no);
        tapCell(0);
        waitForDialog();
        HttpStandIn.stop();
        try {
            tapInDialog(R.id.bCancel);
            waitForDialog();
            assertEquals("Не удалось отправить заявку. Проверьте подключение к интернету", dialogMessage());
        } finally {
            HttpStandIn.start();
        }
    }

    @Test
    public void typedWordIsSentAsRequest() {
        online("Игрок", true);
        // With nothing typed, the add button opens no dialog.
        tap(R.id.bAddWord); // nothing typed
        assertNull(dialog());
        // The first two letters of the word are typed as the suggestion, then sent; a failure has
        // its own message.
        String typed = text(R.id.tvWord).substring(0, 2);
        type(typed);
        tap(R.id.bAddWord);
        assertEquals("Предложить слово «" + typed + "» для добавления в игру?", dialogMessage());
        tapInDialog(R.id.bYes);
        waitForDialog();
        assertTrue(dialogMessage().startsWith("Заявка на добавление слова «" + typed + "»"));
        tapInDialog(R.id.no);
        HttpStandIn.stop();
        try {
            tap(R.id.bAddWord);
            tapInDialog(R.id.bYes);
            waitForDialog();
            assertEquals("Не удалось отправить слово. Проверьте подключение к интернету", dialogMessage());
        } finally {
            HttpStandIn.start();
        }
    }

    @Test
    public void topPlayersShowsTwoPagesAndLeavesOnErrorOrCancel() {
        launch();
        // A score sent at level 7 is listed as level 6 on the weekly page and as 7 on the all-time
        // page.
        score("Соперник", "rival", 5, 7);
        tap(R.id.top);
        ViewPager pager = activity.findViewById(R.id.top_players_pager);
        GridView week = topPage(0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Лучшие за неделю", text(pager.getChildAt(0), R.id.page_top_players_title_text));
        assertEquals("Лучшие игроки", text(pager.getChildAt(1), R.id.page_top_players_title_text));
        assertTrue(rows(week).contains("Соперник (уровень 6)"));
        assertTrue(rows(topPage(1)).contains("Соперник (7 lvl.)"));
        // cancelling the loader leaves the screen
        activity.onBackPressed();
        settle();
        activity.findViewById(R.id.top).performClick();
        // Pending transactions run without settling, so the loader shows before its reply is
        // taken; cancelling it returns to the menu.
        activity.getSupportFragmentManager().executePendingTransactions(); // the loader shows, its reply not yet taken
        dialog().cancel();
        settle();
        assertTrue(shown(R.id.top));
        HttpStandIn.stop();
        try {
            // With the server stopped the top screen shows NO_INET, and closing it leaves the menu
            // in place.
            tap(R.id.top);
            waitForDialog();
            assertEquals(NO_INET, dialogMessage());
            tapInDialog(R.id.no);
            assertTrue(shown(R.id.top));
        } finally {
            HttpStandIn.start();
        }
    }

    @Test
    public void foundWordsAndHintsReportScores() {
        prefs().edit().putInt("balls", 50).commit();
        online("Игрок 8", true); // 30 balls
        score("Соперник", "rival", 25, 1);
        score("Новичок", "rival2", 21, 1);
        // The latch blocks AsyncTask.SERIAL_EXECUTOR, so the reports below must still reach the
        // server past that queue. countDown in finally frees it for later tests.
        CountDownLatch busy = new CountDownLatch(1); // the score reports run beside a busy serial queue
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        try {
            // The hint costs 10 coins, 30 → 20. Each found word adds 1, reaching 22, and each
            // report is awaited before the next.
            activity.findViewById(R.id.g_help_btn).performClick(); // 20
            waitFor(() -> HttpQuery.task == null);
            type(subs().get(0));
            waitFor(() -> HttpQuery.task == null);
            type(subs().get(1)); // 22
            waitFor(() -> HttpQuery.task == null);
        } finally {
            busy.countDown();
        }
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        tap(R.id.top);
        List<String> rows = rows(topPage(0));
        // On the weekly page 22 coins sit between the rivals' 25 and 21, so the own row is
        // preceded by one rival and followed by the other.
        int own = rows.indexOf("Игрок 8 (уровень 0)");
        assertEquals("Соперник (уровень 0)", rows.get(own - 1));
        assertEquals("Новичок (уровень 0)", rows.get(own + 1));
    }

    @Test
    public void winAndWordErrorDialogsAreNotRestoredOnRecreation() {
        online("Игрок", true);
        for (String sub : subs()) type(sub);
        waitForDialog();
        // A win dialog shown before recreation is not restored, and the word loads again.
        activity = controller.recreate().get();
        waitFor(this::loaded);
        assertNull(dialog());
        HttpStandIn.stop();
        try {
            // The word error from a failed refresh is not restored either; the recreated screen
            // fetches its word on its own.
            tap(R.id.o_refresh_btn);
            waitForDialog();
        } finally {
            HttpStandIn.start();
        }
        activity = controller.recreate().get();
        waitFor(this::loaded); // the recreated screen fetches the word itself
        assertNull(dialog());
    }
}
