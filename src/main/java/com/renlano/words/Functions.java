/*
 * Static helpers shared across the app: server address constants and feature flags, minute:second
 * formatting, an analytics tracker, a cached device ID, banner ad loading, and sound plus
 * vibration feedback. The ad and feedback helpers read GeneralActivity.preferences and
 * GeneralActivity.context, so both must be set before they are called.
 */
package com.renlano.words;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renlano.words.activities.GeneralActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class Functions {
    public static final String HOST = "game-server.example";
    public static final String HTTP_PROTOCOL = "https";
    public static final String WS_PROTOCOL = "ws";
    public static final String WS_PORT = "8080";
    public static boolean MARKET_ENABLED = true;
    public static boolean BILLING_ENABLED = true;
    public static boolean ADS_ENABLED = true;
    public static String MARKET_URI = "market://details?id=com.renlano.words";
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    private static Vibrator vibrator;
    private static String android_id = null;

    public static String secToHumanTime(int seconds) {
        // Integer division drops the remainder, so 125 seconds gives 2 minutes and 5 seconds,
        // shown as "02:05".
        int minutes = (int) Math.ceil(seconds / 60);
        int sec = seconds % 60;

        return zeroPad(minutes) + ":" + zeroPad(sec);
    }

    public static String zeroPad(int number) {
        // Pads to at least two digits: 7 becomes "07", while 123 stays "123".
        return String.format(Locale.getDefault(), "%02d", number);
    }

    /**
     * Each call creates a new tracker and replaces both static fields with it.
     */
    public static Tracker getTracker(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        analytics.dispatchLocalHits();
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableAdvertisingIdCollection(true);

        return tracker;
    }

    /**
     * The ID is looked up once and then served from the static field; a null result leaves the
     * field null, so the next call looks it up again.
     */
    public static String getAndroidID(Context context) {
        if (android_id == null) {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return android_id;
    }

    /**
     * Does nothing when ads are turned off or the "remove_ads" preference is true; otherwise the
     * container is shown and sized to its content only after an ad loads.
     */
    public static void showAds(final RelativeLayout rlbAd, AdView adView) {
        if (Functions.ADS_ENABLED) {
            Boolean remove_ads = GeneralActivity.preferences.getBoolean("remove_ads", false);

            if (!remove_ads) {
                AdRequest adRequest = new AdRequest.Builder().build();

                adView.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        rlbAd.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams lp = rlbAd.getLayoutParams();

                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        rlbAd.setLayoutParams(lp);
                    }
                });
                adView.loadAd(adRequest);
            }
        }
    }

    /**
     * Takes a raw resource ID; sound and vibration are each controlled by their own preference,
     * and both default to on.
     */
    public static void playSound(int sound) {
        Boolean enable_sound = GeneralActivity.preferences.getBoolean("enable_sound", true);
        Boolean enable_vibrate = GeneralActivity.preferences.getBoolean("enable_vibrate", true);

        if (enable_sound) {
            MediaPlayer player = MediaPlayer.create(GeneralActivity.context, sound);
            // create gives null when the sound can't be opened; a player is released once it ends.
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }

        if (enable_vibrate) {
            // The vibrator service is fetched on first use and then reused.
            if (vibrator == null) {
                vibrator = (Vibrator) GeneralActivity.context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vibrator != null) {
                // Vibrates for 200 ms.
                vibrator.vibrate(200);
            }
        }
    }

}
