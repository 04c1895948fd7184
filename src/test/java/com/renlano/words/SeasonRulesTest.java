/*
 * Checks the rules that season play rests on, partly below the screens. It covers how SubWord and
 * Word saves recount word and season progress in the database, when Season.isAllComplited becomes
 * true, how the pager locks seasons by level and by coins, what happens when a found word is typed
 * again, the dialogs at the end of a season and at the end of the game, and LibPredicateLayout's
 * row wrapping, measured directly. Database rows are prepared by SQL before any screen is opened,
 * using the SeasonBase helpers.
 */
package com.renlano.words;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules season play rests on: progress counting, locks and prices, found words, winning. */
public class SeasonRulesTest extends SeasonBase {
    @Test
    public void savesRecountWordAndSeasonProgress() {
        Context c = RuntimeEnvironment.getApplication();
        // Marks every sub-word and word of season 2 complete, but leaves the words' guess flags
        // untouched.
        db().execSQL("UPDATE sub_words SET guess=1 WHERE word_id IN (SELECT _id FROM words WHERE season_id=2)");
        db().execSQL("UPDATE words SET progress=words_count WHERE season_id=2");
        SubWord sub = Word.get(c, 13).getSubWords()[0];
        // Unsetting one sub-word of word 13 and saving recounts that word to 7 of its 8 with guess
        // 0. The season reads 0 because no word's guess flag is set yet.
        sub.setGuess(0);
        sub.save();
        assertEquals(Arrays.asList(7, 0), Arrays.asList(Word.get(c, 13).getProgress(), Word.get(c, 13).getGuess()));
        assertEquals(0, Season.get(c, 2).getProgress().intValue());
        // Saving word 14 also sets word 24's guess flag, so a word save recounts every word of its
        // season: 11 of 12 are complete, with word 13 the exception. Season 1 is left alone.
        Word.get(c, 14).save();
        assertEquals(1, Word.get(c, 24).getGuess().intValue());
        assertEquals(11, Season.get(c, 2).getProgress().intValue());
        assertEquals(0, Season.get(c, 1).getProgress().intValue());
        // Restoring the sub-word makes word 13 8 of 8 and season 2 12 of 12.
        sub.setGuess(1);
        sub.save();
        assertEquals(Arrays.asList(8, 1), Arrays.asList(Word.get(c, 13).getProgress(), Word.get(c, 13).getGuess()));
        assertEquals(12, Season.get(c, 2).getProgress().intValue());
        assertFalse(Season.isAllComplited(c));
        // Every season except 5 is at 12, which is still not all complete; only when all are at 12
        // does the check pass.
        db().execSQL("UPDATE seasons SET progress=12 WHERE _id<>5");
        assertFalse(Season.isAllComplited(c));
        db().execSQL("UPDATE seasons SET progress=12");
        assertTrue(Season.isAllComplited(c));
    }

    @Test
    public void seasonsOpenByLevelAndThePaidOneByCoins() {
        // Level 5 opens Город but not Дом, which needs level 10, and 999 coins falls one short of
        // the 1000 price.
        prefs().edit().putInt("balls", 999).putInt("level", 5).commit();
        seasons();
        View next = indicator().getChildAt(3);
        next.performClick();
        settle();
        assertEquals(Arrays.asList("Город", "Отгадано слов: 0 из 12"), texts(page("Город")));
        // Only open seasons get a click listener.
        assertTrue(page("Город").hasOnClickListeners());
        assertEquals(Arrays.asList("Дом", "Нужен 10 уровень"), texts(page("Дом")));
        assertFalse(page("Дом").hasOnClickListeners());
        // Eight more steps reach the tenth and last page, where the next control is hidden.
        for (int i = 1; i < 9; i++) {
            next.performClick();
            settle();
        }
        assertEquals(Arrays.asList("Путешествия", "Откроется за 1000 монет"), texts(page("Путешествия")));
        assertEquals(R.drawable.locked_big, image(page("Путешествия"), R.id.season_progress_image));
        assertFalse(page("Путешествия").hasOnClickListeners());
        assertFalse(next.isShown());
    }

    @Test
    public void aWordFoundBeforeIsOnlySelected() {
        // Typing a word that is already found only highlights it: the input keeps "вода", no coins
        // are added, no sound is loaded, and progress stays at 1.
        found(1, "вода");
        prefs().edit().putInt("balls", 3).commit();
        openWord(0);
        type("вода");
        assertEquals("вода", text(R.id.g_input_text));
        assertEquals("3", text(R.id.g_balls_text));
        ViewGroup words = activity.findViewById(R.id.g_words_table_grid);
        assertNotNull(words.getChildAt(0).getBackground());
        assertNull(words.getChildAt(1).getBackground());
        saved();
        assertEquals(0, players.get());
        assertEquals(1, Word.get(activity, 1).getProgress().intValue());
    }

    @Test
    public void lastWordOfASeasonThenOfTheGameGoesFurtherBack() {
        // Every word of season 1 except word 1 is complete, and word 1 lacks only "вода", so
        // typing it finishes the season.
        db().execSQL("UPDATE sub_words SET guess=1 WHERE word_id IN (SELECT _id FROM words WHERE season_id=1) AND _id<>1");
        db().execSQL("UPDATE words SET progress=words_count, guess=1 WHERE season_id=1 AND _id<>1");
        found(1, "овод", "довод", "повод");
        openWord(0);
        type("вода");
        waitFor(() -> dialog() != null);
        assertEquals("Следующий сезон", ((TextView) dialog().findViewById(R.id.bYes)).getText().toString());
        tapInDialog(R.id.bYes);
        assertEquals(Arrays.asList("Природа", "Отгадано слов: 12 из 12"), texts(page("Природа")));
        assertEquals(R.drawable.progress_big_100, image(page("Природа"), R.id.season_progress_image));
        assertFalse(shown(R.id.g_help_btn));
        // Now every word in the game is complete, and sub-word row 1 is unset so that typing
        // "вода" again wins. This time the button leads to online mode.
        db().execSQL("UPDATE words SET progress=words_count, guess=1 WHERE _id<>1");
        db().execSQL("UPDATE sub_words SET guess=0 WHERE _id=1");
        openWord(0);
        type("вода");
        waitFor(() -> dialog() != null);
        assertEquals("Онлайн режим", ((TextView) dialog().findViewById(R.id.bYes)).getText().toString());
        tapInDialog(R.id.bYes);
        assertTrue(shown(R.id.online_mode));
        // Two wins at 101 coins each give 202.
        assertEquals("202", text(R.id.g_balls_text));
    }

    @Test
    public void predicateLayoutWrapsRowsWithTheChildGaps() {
        LibPredicateLayout layout = new LibPredicateLayout(RuntimeEnvironment.getApplication(), null);
        layout.setPadding(5, 5, 5, 5);
        for (int i = 0; i < 4; i++) {
            TextView child = new TextView(layout.getContext());
            child.setWidth(100);
            child.setHeight(40);
            child.setVisibility(i == 1 ? View.GONE : View.VISIBLE);
            // The LayoutParams values act as gaps: 10 px to the right of each child and 3 px below
            // it.
            layout.addView(child, new ViewGroup.LayoutParams(10, 3));
        }
        // Inside the 5 px padding, the row runs from x=5 to 215. The gone child takes no space, so
        // b sits at 5+100+10=115. The next child would end at 225+100, past 215, so d wraps to x=5
        // and y=5+40+3=48. The height is 5+43+43+5=96.
        layout.measure(View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 220, layout.getMeasuredHeight());
        assertEquals(5 + 43 + 43 + 5, layout.getMeasuredHeight());
        View a = layout.getChildAt(0), b = layout.getChildAt(2), d = layout.getChildAt(3);
        assertEquals(Arrays.asList(5, 5, 115, 5, 5, 48), Arrays.asList(a.getLeft(), a.getTop(), b.getLeft(), b.getTop(), d.getLeft(), d.getTop()));
    }
}
