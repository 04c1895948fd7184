/*
 * Robolectric tests of the menu's fallbacks and edge cases: theme and background defaults, hiding
 * the buy and rating buttons, screens surviving recreation, menu taps that push no screen, a paid
 * purchase of another item, and each push message type. The push handler is called directly
 * through reflection. Static flags changed by a test are restored in finally blocks.
 */
package com.renlano.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.android.vending.billing.IabHelper;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.gcm.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;

public class MenuRulesTest extends AppTestBase {
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void themingFallsBackOnPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        View layout = new View(app);
        // With empty preferences the yellow theme, the summer background and black text apply. A
        // second call keeps the same drawable object rather than building a new one.
        Theming.setThemeFromPreferences(app);
        Theming.setBackgroundFromPreferences(app, layout);
        assertEquals(R.style.YellowTheme, Theming.theme);
        assertEquals("summer", layout.getTag());
        assertEquals(Color.BLACK, Theming.text_color);
        Object summer = layout.getBackground();
        Theming.setBackgroundFromPreferences(app, layout);
        assertSame(summer, layout.getBackground());

        // "purple" selects BlueTheme. For "autumn" the first pixel matches the summer bitmap's, as
        // asserted.
        prefs().edit().putString("button_theme", "purple").putString("background", "autumn").commit();
        Theming.setThemeFromPreferences(app);
        Theming.setBackgroundFromPreferences(app, layout);
        assertEquals(R.style.BlueTheme, Theming.theme);
        assertEquals(Color.BLACK, Theming.text_color);
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.bg_summer).getPixel(0, 0),
                ((BitmapDrawable) layout.getBackground()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void menuHidesBuyAndRating() {
        // remove_ads hides only the buy button; the rating button stays.
        prefs().edit().putBoolean("remove_ads", true).commit();
        launch();
        assertFalse(shown(R.id.buy));
        assertTrue(shown(R.id.google_play));
        prefs().edit().putBoolean("remove_ads", false).commit();
        // With both static switches off, neither button shows; the finally block turns them back
        // on for later tests.
        Functions.BILLING_ENABLED = Functions.MARKET_ENABLED = false;
        try {
            launch();
        } finally {
            Functions.BILLING_ENABLED = Functions.MARKET_ENABLED = true;
        }
        assertFalse(shown(R.id.buy));
        assertFalse(shown(R.id.google_play));
    }

    @Test
    public void screensSurviveRecreation() {
        // The test builds its own controller so that recreate() acts on this activity.
        ActivityController<GeneralActivity> controller = Robolectric.buildActivity(GeneralActivity.class).setup();
        activity = controller.get();
        settle();
        tap(R.id.settings);
        // After recreation the settings list is still shown with the summer tag, and the header
        // stays hidden.
        activity = controller.recreate().get();
        settle();
        assertEquals("summer", activity.findViewById(R.id.general_layout).getTag());
        assertTrue(texts(activity.findViewById(R.id.fragment_container)).contains(activity.getString(R.string.font_size)));
        assertFalse(shown(R.id.header));

        activity.onBackPressed();
        tap(R.id.play);
        tap(R.id.play);
        tap(R.id.page_content_layout);
        GridView grid = activity.findViewById(R.id.words_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        // A game recreated right after a word is opened must show its grid again and bring back no
        // dialog.
        activity = controller.recreate().get();
        settle();
        assertTrue(shown(R.id.g_words_table_grid));
        assertNull(dialog());
    }

    @Test
    public void menuTapsOpeningNoScreenLeaveBackToExit() {
        launch();
        tap(R.id.rules);
        tap(R.id.google_play);
        tap(R.id.buy);
        // The rules, rating and buy taps push no screen of their own, so the first back press
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPurchaseOfOtherItemKeepsAds() {
        launch();
        IabHelper.setPaidForTest(true);
        try {
            // A paid purchase of an item other than ad removal must leave remove_ads off and the
            // buy button shown.
            activity.mHelper.launchPurchaseFlow(activity, "other_item", 10000, activity.mPurchaseFinishedListener, "");
        } finally {
            IabHelper.setPaidForTest(false);
        }
        assertFalse(prefs().getBoolean("remove_ads", false));
        assertTrue(shown(R.id.buy));
    }

    @Test
    public void pushServiceHandlesMessageTypes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        // onHandleIntent is not public, so reflection calls it on a created service and the result
        // can be checked at once.
        Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // For each case the notification under NOTIFICATION_ID gets a fixed title for send_error
        // and deleted_messages, or the intent's own title when no message type is given.
        String[][] cases = {{"send_error", "Send error"}, {"deleted_messages", "Deleted messages on server"}, {null, "Новости"}};
        for (String[] c : cases) {
            handle.invoke(service, new Intent().putExtra("message_type", c[0]).putExtra("title", "Новости").putExtra("message", "текст"));
            assertEquals(c[1], shadowOf(notifications.getNotification(GcmIntentService.NOTIFICATION_ID)).getContentTitle());
        }
        // None of these three cases sends a broadcast.
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        // incBalls adds its coins to the stored balance (40 + 15 = 55) and broadcasts
        // GCM_RECEIVER_ID; the notification keeps the earlier title.
        prefs().edit().putInt("balls", 40).commit();
        handle.invoke(service, new Intent().putExtra("type", "incBalls").putExtra("balls", "15"));
        assertEquals(55, prefs().getInt("balls", 0));
        assertEquals("GCM_RECEIVER_ID", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Новости", shadowOf(notifications.getNotification(GcmIntentService.NOTIFICATION_ID)).getContentTitle());
    }
}
