/*
 * Drives the season screens through Robolectric on the shipped word data. Each test first sets
 * coins, level or database progress, then walks from the main menu to the season pager, a season's
 * word grid and one word's letter buttons, and checks the texts, drawables, preferences and
 * database rows that result. SeasonBase holds the shared route: seasons() taps Play twice after a
 * launch, openWord() goes on into the grid, type() presses letter buttons, and saved() waits on a
 * counter of background tasks. Its @Before hook runs before each test body, so the media and
 * AsyncTask counters that the sound and save assertions read are installed before the game starts.
 */
package com.renlano.words;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Season play from the menu (Play → Play), one test a job, on the shipped words.txt. */
public class SeasonPlayTest extends SeasonBase {
    @Test
    public void seasonPagesShowLocksAndRememberThePage() {
        // Starts on the first season, so the indicator has no previous-season entry yet.
        seasons();
        ViewPager pager = activity.findViewById(R.id.seasons_pager);
        ViewGroup indicator = activity.findViewById(R.id.pageIndicator);
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Сезон 1 из 10", "Следующий сезон"), texts(indicator));
        assertTrue(texts(page("Природа")).contains("Отгадано слов: 0 из 12"));
        assertEquals(R.drawable.progress_big_0, image(page("Природа"), R.id.season_progress_image));
        // Index 3 is the control that moves to the next season, as the following check on "Сезон 2
        // из 10" shows.
        indicator.getChildAt(3).performClick();
        settle();
        assertEquals(Arrays.asList("Предыдущий сезон", "Сезон 2 из 10", "Следующий сезон"), texts(indicator));
        // At the starting level the second season shows the level it needs instead of its
        // progress, along with the locked drawable.
        assertEquals(Arrays.asList("Город", "Нужен 5 уровень"), texts(page("Город")));
        assertEquals(R.drawable.locked_big, image(page("Город"), R.id.season_progress_image));
        // Leaving and pressing Play again must reopen the pager on season 2, not season 1, so the
        // chosen page is remembered across visits.
        back();
        tap(R.id.play);
        assertEquals("Сезон 2 из 10", texts(indicator()).get(1));
    }

    @Test
    public void buyingThePaidSeasonTakesItsPriceOnce() {
        // The selected page is zero-based while Season ids start at 1: index 9 shows the tenth
        // season, which is checked below as Season.get(activity, 10).
        prefs().edit().putInt("balls", 1500).putInt("season_selected", 9).commit();
        seasons();
        assertEquals(Arrays.asList("Путешествия", "Откроется за 1000 монет"), texts(page("Путешествия")));
        // 1500 coins minus the 1000 price leaves 500, both on screen and in preferences, and the
        // season's locked flag drops to 0.
        page("Путешествия").performClick();
        settle();
        assertTrue(shown(R.id.words_grid));
        assertEquals("500", text(R.id.g_balls_text));
        assertEquals(500, prefs().getInt("balls", 0));
        assertEquals(0, Season.get(activity, 10).getLocked().intValue());
        back();
        assertEquals(Arrays.asList("Путешествия", "Отгадано слов: 0 из 12"), texts(page("Путешествия")));
        // Opening the bought season again must not charge a second time, so the balance stays at
        // 500.
        page("Путешествия").performClick();
        settle();
        assertEquals(500, prefs().getInt("balls", 0));
    }

    @Test
    public void seasonProgressShowsEachWordAndOpensIt() {
        // Word 1 has four sub-words, so a progress of 2 is 2 of 4 and should pick progress_50; the
        // untouched second word stays at progress_0.
        db().execSQL("UPDATE words SET progress=2 WHERE _id=1");
        seasons();
        tap(R.id.page_content_layout);
        GridView grid = activity.findViewById(R.id.words_grid);
        assertEquals(12, grid.getChildCount());
        // Grid cells are numbered from 1, so the twelfth cell shows "12".
        assertEquals("12", texts(grid).get(11));
        assertEquals(R.drawable.progress_50, image(grid.getChildAt(0), R.id.season_image));
        assertEquals(R.drawable.progress_0, image(grid.getChildAt(1), R.id.season_image));
        // Position 1 opens the season's second word.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        settle();
        assertEquals("листопад", text(R.id.g_word_text));
    }

    @Test
    public void lettersTypeFindStoreAndReport() {
        // The first word is "водопад", whose seven letter buttons wrap into two rows.
        openWord(0);
        ViewGroup box = activity.findViewById(R.id.g_buttons_container_layout);
        assertEquals("водопад", letters());
        // The first six buttons share one row, and the seventh starts a new row at the left edge.
        assertEquals(box.getChildAt(0).getTop(), box.getChildAt(5).getTop());
        assertEquals(0, box.getChildAt(6).getLeft());
        assertTrue(box.getChildAt(6).getTop() > box.getChildAt(0).getTop());
        // Each typed letter disables its button: after 3 letters, 4 of the 7 remain enabled, and
        // backspace gives one back.
        type("вод");
        assertEquals("вод", text(R.id.g_input_text));
        assertEquals(4, enabled());
        tap(R.id.g_backspace_btn);
        assertEquals("во", text(R.id.g_input_text));
        assertEquals(5, enabled());
        // Completing "вода", a sub-word, clears the input and re-enables all 7 buttons.
        type("да");
        assertEquals("", text(R.id.g_input_text));
        assertEquals(7, enabled());
        // Unfound sub-words appear as one bullet per letter, so the remaining three show as 4, 5
        // and 5 bullets.
        assertEquals(Arrays.asList("вода", "••••", "•••••", "•••••"), list());
        GridView words = activity.findViewById(R.id.g_words_table_grid);
        assertNotNull(words.getChildAt(0).getBackground());
        // One found sub-word gives 1 coin, and the level stays at 1.
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(text(R.id.g_balls_text), text(R.id.g_level_text)));
        // The coins reach preferences and the score request is logged only after the background
        // tasks finish, which is why the test waits here.
        saved();
        assertEquals(1, prefs().getInt("balls", 0));
        assertTrue(ShadowLog.getLogsForTag("DEBUG_HTTP_QUERY").stream().anyMatch(l -> l.msg.contains("send_balls?balls=1&level=1")));
        // A shuffle may give back the same order, so the test tries up to 9 times and stops at the
        // first change.
        for (int i = 0; i < 9 && letters().equals("водопад"); i++) tap(R.id.g_shuffle_btn);
        assertNotEquals("водопад", letters());
        // A shuffle only reorders letters: sorted, both strings must be equal.
        assertEquals(sorted("водопад"), sorted(letters()));
        // Reopening the word reads the found sub-word back from the database: 3 of 4 remain.
        openWord(0);
        assertEquals(Arrays.asList("вода", "••••", "•••••", "•••••"), list());
        assertEquals("Осталось слов: 3 из 4", text(R.id.g_word_info_text));
    }

    @Test
    public void hintCostsTenBallsAndNeedsThem() {
        // Exactly 10 coins pays for one hint, which leaves 0, so the button is disabled
        // afterwards.
        prefs().edit().putInt("balls", 10).commit();
        openWord(0);
        assertTrue(shown(R.id.g_help_btn) && activity.findViewById(R.id.g_help_btn).isEnabled());
        tap(R.id.g_help_btn);
        assertEquals("Попробуйте слово «вода»", dialogMessage());
        assertEquals("0", text(R.id.g_balls_text));
        assertEquals(0, prefs().getInt("balls", -1));
        assertFalse(activity.findViewById(R.id.g_help_btn).isEnabled());
    }

    @Test
    public void winningAWordGivesLevelAndGoesBackToTheList() {
        // Three of the word's four sub-words are already found, so typing "вода" completes the
        // word.
        found(1, "овод", "довод", "повод");
        openWord(0);
        assertEquals("Осталось слов: 1 из 4", text(R.id.g_word_info_text));
        type("вода");
        // The win dialog appears only after background work, so the test polls for it.
        waitFor(() -> dialog() != null);
        // Winning the word brings the balance from 0 to 101 and raises the level to 2.
        assertEquals(Arrays.asList("101", "2"), Arrays.asList(text(R.id.g_balls_text), text(R.id.g_level_text)));
        assertEquals("Поздравляем! Все слова отгаданы!", dialogMessage());
        assertEquals("К списку слов", ((TextView) dialog().findViewById(R.id.bYes)).getText().toString());
        // The dialog's button returns to the season grid, where the won word now shows
        // progress_100 and the hint button is gone.
        tapInDialog(R.id.bYes);
        GridView grid = activity.findViewById(R.id.words_grid);
        assertTrue(grid.isShown());
        assertEquals(R.drawable.progress_100, image(grid.getChildAt(0), R.id.season_image));
        assertFalse(shown(R.id.g_help_btn));
        assertEquals(Arrays.asList("101", "2"), Arrays.asList(text(R.id.g_balls_text), text(R.id.g_level_text)));
        // The new level is also kept in preferences, not only on screen.
        assertEquals(2, prefs().getInt("level", 0));
    }

    @Test
    public void headerImagesTellCoinsAndLevel() {
        prefs().edit().putInt("balls", 5).commit();
        openWord(0);
        // The header images answer with toasts only while a word is open; after back they have no
        // click listener.
        tap(R.id.g_coins_image);
        assertEquals("У вас монет: 5", ShadowToast.getTextOfLatestToast());
        tap(R.id.g_level_image);
        assertEquals("Ваш уровень: 1", ShadowToast.getTextOfLatestToast());
        back();
        assertFalse(activity.findViewById(R.id.g_coins_image).hasOnClickListeners());
    }

    @Test
    public void soundAndVibrationFollowTheSettings() {
        // "вода" is already found, so each typed word below is a new find that can trigger sound
        // and vibration.
        found(1, "вода");
        prefs().edit().putBoolean("enable_sound", false).putBoolean("enable_vibrate", false).commit();
        openWord(0);
        type("довод");
        saved();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Vibrator.class);
        // With both settings off, no sound is loaded and the vibrator has not run.
        assertEquals(0, players.get());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        prefs().edit().putBoolean("enable_sound", true).putBoolean("enable_vibrate", true).commit();
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        type("повод");
        saved();
        // With both settings on, one find loads one sound and vibrates for 200 ms.
        assertEquals(1, players.get());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // Two seconds of main-looper time let the sound finish and be released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState()); // released once played
        // Even when the sound cannot load, the win still reaches its dialog.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null); // the sounds can't be opened
        type("овод");
        waitFor(() -> dialog() != null);
        assertEquals("Поздравляем! Все слова отгаданы!", dialogMessage());
    }
}

/** Helpers shared with SeasonRulesTest: the way to a word, typing, and waiting for saves. */
abstract class SeasonBase extends AppTestBase {
    /**
     * Counts media data-source lookups, one for each sound the game tries to load.
     */
    final AtomicInteger players = new AtomicInteger();
    /**
     * The number of AsyncTask jobs submitted and not yet finished.
     */
    private final AtomicInteger tasks = new AtomicInteger();

    @Before
    public void countSoundsAndTasks() {
        // Each lookup is counted and answered with an empty MediaInfo so that playback can go
        // ahead.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            players.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo();
        });
        // The counter rises before the job is queued and falls in finally, so a failing job still
        // counts down and saved() cannot hang on it. For example, two queued saves give 2, and the
        // count returns to 0 only when both are done.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    r.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    android.database.sqlite.SQLiteDatabase db() {
        return WordsDB.get(RuntimeEnvironment.getApplication()).getWritableDB();
    }

    /** Marks sub-words of a word found in the database, as an earlier game would have. */
    void found(int word, String... titles) {
        // Sets the guess flag for each title of that word.
        for (String title : titles) {
            db().execSQL("UPDATE sub_words SET guess=1 WHERE word_id=? AND title=?", new Object[]{word, title});
        }
        // Progress is set to the number of titles passed, not counted from the rows, so a
        // duplicate title or a title that is not a sub-word still adds one. For example, found(1,
        // "овод", "довод", "повод") gives a progress of 3.
        db().execSQL("UPDATE words SET progress=? WHERE _id=?", new Object[]{titles.length, word});
    }

    /** Waits until the background saves and requests are done and their results are shown. */
    void saved() {
        // A task that starts after the counter reaches 0 is not waited for.
        waitFor(() -> tasks.get() == 0);
    }

    void seasons() {
        // The first tap opens the menu's Play section and the second starts season play.
        launch();
        tap(R.id.play);
        tap(R.id.play);
    }

    void openWord(int position) {
        seasons();
        tap(R.id.page_content_layout);
        GridView grid = activity.findViewById(R.id.words_grid);
        // The position serves as both the adapter position and the row id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        settle();
    }

    void back() {
        activity.onBackPressed();
        settle();
    }

    ViewGroup indicator() {
        return activity.findViewById(R.id.pageIndicator);
    }

    /** The pager's page of the season with this title. */
    View page(String title) {
        // Only pages the pager currently has as children are searched, meaning the current page
        // and its loaded neighbours. Any other title fails with an AssertionError carrying that
        // title.
        ViewGroup pager = activity.findViewById(R.id.seasons_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).get(0).equals(title)) return pager.getChildAt(i);
        }
        throw new AssertionError(title);
    }

    static int image(View parent, int id) {
        // Gives the resource id the drawable was created from, so it works only for images set
        // from a resource.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    ViewGroup box() {
        return activity.findViewById(R.id.g_buttons_container_layout);
    }

    String letters() {
        // Button texts are joined in child order, so a shuffle shows up as a different string.
        return String.join("", texts(box()));
    }

    int enabled() {
        int n = 0;
        for (int i = 0; i < box().getChildCount(); i++) if (box().getChildAt(i).isEnabled()) n++;
        return n;
    }

    /** Taps, for each letter, the first letter button still enabled that shows it. */
    void type(String word) {
        for (char c : word.toCharArray()) {
            // The loop has no bound: if no enabled button shows the letter, getChildAt returns
            // null and the test fails with a NullPointerException.
            for (int i = 0; ; i++) {
                TextView button = (TextView) box().getChildAt(i);
                if (button.isEnabled() && button.getText().toString().equals("" + c)) {
                    button.performClick();
                    break;
                }
            }
        }
        // Settles once after the whole word rather than after each letter.
        settle();
    }

    List<String> list() {
        return texts(activity.findViewById(R.id.g_words_table_grid));
    }

    /**
     * Sorting the characters gives a key that any anagram shares, e.g. "водопад" → "авддооп".
     */
    static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }
}
