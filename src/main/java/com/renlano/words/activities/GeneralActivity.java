/*
 * Hosts every screen in one fragment container under a shared header that shows the stored balls
 * and level. onCreate publishes the static preferences and context that other classes read, and
 * applies the theme before the layout. It adds LaunchFragment only on a fresh start, sets up the
 * billing helper, listens for ball-count broadcasts and registers for push messages in the
 * background. initHeader resets the header whenever the back stack pops; screens call showHintBtn
 * and hideHeader to change it.
 */
package com.renlano.words.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.renlano.words.Functions;
import com.renlano.words.HttpQuery;
import com.renlano.words.R;
import com.renlano.words.Theming;
import com.renlano.words.fragments.LaunchFragment;
import com.renlano.words.httprequests.AsyncSetGcmKey;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The game's only screen host: the header with balls, level and the hint button above the
 * fragment container that every menu and game screen is shown in.
 */
public class GeneralActivity extends FragmentActivity {
    private static final String SENDER_ID = "000000000000";
    private static final String BILLING_KEY = "";

    /**
     * Set in onCreate and read through the class by dialogs and fragments; both always point to
     * the activity created last.
     */
    public static SharedPreferences preferences;
    public static GeneralActivity context;

    public IabHelper mHelper;

    private TextView balls_text, level_text;
    private ImageButton hint_btn;
    private View header;

    /**
     * Stores the bought upgrade; a failed purchase leaves the ads on.
     */
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabHelper.IabResult result, IabHelper.Purchase purchase) {
            // Only the upgrade product counts. On failure, purchase is never read, because the
            // condition stops at result.isFailure().
            if (result.isFailure() || !purchase.getSku().equals("upgrade_game")) {
                return;
            }
            // The flag outlives this screen; the buy button is hidden only if the current screen
            // has one.
            preferences.edit().putBoolean("remove_ads", true).apply();
            View buy = findViewById(R.id.buy);
            if (buy != null) {
                buy.setVisibility(View.GONE);
            }
        }
    };

    /**
     * A push message with balls has changed the stored count.
     */
    private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Reads the count from preferences rather than from the intent, so the sender must
            // store the count before broadcasting.
            balls_text.setText(preferences.getInt("balls", 0) + "");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        // The theme has to be set before setContentView inflates any views.
        Theming.setThemeFromPreferences(this);
        // The layout comes before super.onCreate, which recreates saved fragments that look up
        // general_layout in their onCreate (SettingsFragment).
        setContentView(R.layout.activity_general);
        Theming.setBackgroundFromPreferences(this, findViewById(R.id.general_layout));
        super.onCreate(savedInstanceState);

        header = findViewById(R.id.header);
        balls_text = (TextView) findViewById(R.id.g_balls_text);
        level_text = (TextView) findViewById(R.id.g_level_text);
        hint_btn = (ImageButton) findViewById(R.id.g_help_btn);
        initHeader();

        // On recreation the fragment manager restores the saved fragments, so adding
        // LaunchFragment again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new LaunchFragment()).commit();
        }

        mHelper = new IabHelper(this, BILLING_KEY);
        // Registered here and unregistered in onDestroy, so the header count follows broadcasts
        // for the activity's whole lifetime, even while it is stopped.
        registerReceiver(gcmReceiver, new IntentFilter("GCM_RECEIVER_ID"));
        new RegisterTask().execute();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(gcmReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the pop the header returns to its default; a screen that needs the hint button
        // must show it again.
        initHeader();
    }

    public TextView getBallsText() {
        return balls_text;
    }

    public TextView getLevelText() {
        return level_text;
    }

    public ImageButton getHintBtn() {
        return hint_btn;
    }

    public void showHintBtn() {
        header.setVisibility(View.VISIBLE);
        hint_btn.setVisibility(View.VISIBLE);
    }

    public void hideHeader() {
        header.setVisibility(View.GONE);
    }

    /**
     * Shows the header with the stored balls and level and without the hint button.
     */
    public void initHeader() {
        Theming.setTextViewStyle(new TextView[]{balls_text, level_text}, this);
        balls_text.setText(preferences.getInt("balls", 0) + "");
        // With nothing stored, balls show 0 and the level shows 1.
        level_text.setText(preferences.getInt("level", 1) + "");
        hint_btn.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        // Clears the listeners a previous screen may have set on the header icons.
        findViewById(R.id.g_coins_image).setOnClickListener(null);
        findViewById(R.id.g_level_image).setOnClickListener(null);
    }

    /**
     * Registers for push messages and hands the key to the game server.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Runs off the main thread because registration does network work. A failure
                // yields null, and then no key is sent.
                return GoogleCloudMessaging.getInstance(GeneralActivity.this).register(SENDER_ID);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String key) {
            if (key != null) {
                new HttpQuery(new AsyncSetGcmKey(), true).send("set_gcm_key?id=" + Functions.getAndroidID(GeneralActivity.this) + "&key=" + key);
            }
        }
    }
}
