/*
 * Robolectric tests of the menu's jobs: settings that restyle the app at once and after a
 * relaunch, the rules screen sharing the menu background, the rate prompt after games, the
 * ad-removal purchase, ads on game screens, and the push key upload with a coin gift. The private
 * helpers drive the settings list and open the first word of the first season. Static test
 * switches such as IabHelper's paid flag are reset in finally blocks, so later tests start from
 * the defaults.
 */
package com.renlano.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.renlano.words.activities.ActivityHelp;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.gcm.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MenuJobsTest extends AppTestBase {
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps a preference of the settings list, then (item >= 0) an entry of its list dialog. */
    private void choose(String key, int item) {
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // The settings fragment's view is either the ListView itself or a group whose first child
        // is that list.
        ListView list = (ListView) (view instanceof ListView ? view : ((ViewGroup) view).getChildAt(0));
        for (int i = 0; i < list.getCount(); i++) {
            // Every entry whose preference key matches is clicked. Nothing is clicked when the key
            // is absent, and the dialog step then fails on dialog().
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) list.performItemClick(list.getChildAt(i), i, i);
        }
        settle();
        // A negative item skips the list dialog; this is used for the checkbox setting, where a
        // single tap toggles the value.
        if (item >= 0) {
            ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
            settle();
        }
    }

    /** Menu → play → play → the first season → its first word. */
    private void openGame() {
        // R.id.play is tapped twice, because the screen reached by the first tap has a control
        // with the same id.
        tap(R.id.play);
        tap(R.id.play);
        tap(R.id.page_content_layout);
        ((GridView) activity.findViewById(R.id.words_grid)).performItemClick(null, 0, 0);
        settle();
        assertTrue(shown(R.id.g_word_text));
    }

    private void back() {
        activity.onBackPressed();
        settle();
    }

    @Test
    public void settingsApplyAndAreKept() {
        launch();
        tap(R.id.settings);
        assertFalse(shown(R.id.header));
        View layout = activity.findViewById(R.id.general_layout);
        Object summer = layout.getBackground();
        // Entry 1 of the background list stores "stars", which sets the layout tag, replaces the
        // drawable and switches the text colour to white.
        choose("background", 1);
        assertEquals("stars", prefs().getString("background", null));
        assertEquals("stars", layout.getTag());
        assertNotSame(summer, layout.getBackground());
        assertEquals(Color.WHITE, Theming.text_color);

        // Entry 3 stores "red" as the button theme; entry 3 of the font sizes is checked after the
        // relaunch, where it scales the word text.
        choose("button_theme", 3);
        choose("font_size", 3);
        choose("enable_sound", -1);
        assertEquals("red", prefs().getString("button_theme", null));
        assertFalse(prefs().getBoolean("enable_sound", true));
        int[] plays = {0};
        // With sound turned off, playSound must not reach the media player, so the counter stays
        // 0; the call vibrates for 200 ms instead.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { plays[0]++; return new ShadowMediaPlayer.MediaInfo(); });
        Functions.playSound(R.raw.win);
        assertEquals(0, plays[0]);
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // A fresh launch shows that the choices persist: the red theme sets the button colour
        // 0xFFC62828, and the word text is 1.5 times the size that fragment_game inflates with.
        launch();
        TypedArray button = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorButtonNormal});
        assertEquals(0xFFC62828, button.getColor(0, 0));
        openGame();
        float size = ((TextView) LayoutInflater.from(activity).inflate(R.layout.fragment_game, null).findViewById(R.id.g_word_text)).getTextSize();
        assertEquals(size * 1.5f, ((TextView) activity.findViewById(R.id.g_word_text)).getTextSize(), 0.01f);
    }

    @Test
    public void rulesShowOnMenuBackground() {
        launch();
        tap(R.id.rules);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), intent.getComponent().getClassName());
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, intent).setup().get();
        TextView text = (TextView) help.findViewById(R.id.help_text);
        assertTrue(text.isShown() && text.getText().toString().startsWith("Из букв большого слова"));
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        // The help screen must show the very bitmap object the menu uses, not a second decoded
        // copy.
        assertSame(((BitmapDrawable) activity.findViewById(R.id.general_layout).getBackground()).getBitmap(),
                ((BitmapDrawable) help.findViewById(R.id.help_layout).getBackground()).getBitmap());
        // Recreating the menu while the help activity still shows its background must not recycle
        // that shared bitmap.
        activity = controller.recreate().get(); // as in split screen, with the rules still shown
        assertFalse(((BitmapDrawable) help.findViewById(R.id.help_layout).getBackground()).getBitmap().isRecycled());
    }

    @Test
    public void ratingOpensMarketAndAsksAfterGames() {
        launch();
        tap(R.id.google_play);
        assertEquals(Functions.MARKET_URI, shadowOf(activity).getNextStartedActivity().getDataString());
        String ask = activity.getString(R.string.please_rate_google_play);
        openGame();
        back();
        // Leaving a game asks for a rating. Cancelling keeps market_canceled at 0, so the next
        // game asks again.
        assertEquals(ask, dialogMessage());
        tapInDialog(R.id.bCancel);
        assertEquals(0, prefs().getInt("market_canceled", 0));
        ((GridView) activity.findViewById(R.id.words_grid)).performItemClick(null, 0, 0);
        settle();
        back();
        assertEquals(ask, dialogMessage());
        // Agreeing sets market_canceled to 1 and opens the market link; after that, leaving a game
        // shows no dialog.
        tapInDialog(R.id.bYes);
        assertEquals(1, prefs().getInt("market_canceled", 0));
        assertEquals(Functions.MARKET_URI, shadowOf(activity).getNextStartedActivity().getDataString());
        ((GridView) activity.findViewById(R.id.words_grid)).performItemClick(null, 0, 0);
        settle();
        back();
        assertNull(dialog());
    }

    @Test
    public void buyRemovesAdsOnlyWhenPaid() {
        launch();
        tap(R.id.buy);
        // Without a paid purchase the tap changes nothing, and the buy button stays.
        assertFalse(prefs().getBoolean("remove_ads", false));
        assertTrue(shown(R.id.buy));
        // The paid flag is static, so the finally block turns it off again even when the tap
        // throws.
        IabHelper.setPaidForTest(true);
        try {
            tap(R.id.buy);
        } finally {
            IabHelper.setPaidForTest(false);
        }
        assertTrue(prefs().getBoolean("remove_ads", false));
        assertFalse(shown(R.id.buy));
        openGame();
        assertFalse(shown(R.id.rlbAds));
    }

    @Test
    public void gameScreensShowAds() {
        launch();
        openGame();
        assertTrue(shown(R.id.g_ad));
    }

    @Test
    public void pushKeyIsSentAndBallsReachHeader() {
        launch();
        // At launch the app uploads its push key; the test waits for the logged response, and the
        // first logged URL must be the set_gcm_key request for this device.
        waitFor(() -> ShadowLog.getLogsForTag("DEBUG_HTTP_QUERY").stream().anyMatch(l -> l.msg.equals("Response: false")));
        assertTrue(ShadowLog.getLogsForTag("DEBUG_HTTP_QUERY").get(0).msg
                .startsWith("URL: https://game-server.example/set_gcm_key?id=test-device&key=com.renlano.words:"));

        Application app = RuntimeEnvironment.getApplication();
        // An incBalls push of 15 coins must start GcmIntentService. Running that service by hand
        // raises the header to 15 and posts a notification with the pushed title and text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "incBalls").putExtra("balls", "15").putExtra("title", "Подарок").putExtra("message", "15 монет"));
        settle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        waitFor(() -> text(R.id.g_balls_text).equals("15"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Подарок", shadowOf(n).getContentTitle());
        assertEquals("15 монет", shadowOf(n).getContentText());
        // The notification's tap intent opens GeneralActivity.
        assertEquals(GeneralActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
