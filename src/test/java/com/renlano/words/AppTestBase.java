package com.renlano.words;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.renlano.standin.StandIn;
import com.renlano.words.activities.GeneralActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as a player does: the host's part first (media info, the stand-in servers, a
 * device id), then GeneralActivity; helpers tap views and let the main looper and time run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected GeneralActivity activity;
    protected ActivityController<GeneralActivity> controller;

    @Before
    public void setUpHost() {
        // Every MediaPlayer data source gets empty media info, so sounds played by the app do not
        // fail under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // The servers must run before launch, because GeneralActivity sends requests from
        // onCreate.
        StandIn.start();
        // A fixed ANDROID_ID; DuelsTest connects its own player as "test-device" to act as this
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
    }

    protected GeneralActivity launch() {
        controller = Robolectric.buildActivity(GeneralActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Ends the app, so that no socket of this test answers into the next one. */
    @After
    public void tearDownApp() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Runs the main looper for a while of fake time, so posted work and animations finish. */
    protected void settle() {
        // Ten passes of 100 ms advance the fake clock by one second.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for work of background threads (HTTP, web socket) to reach the main looper. */
    protected void waitFor(BooleanSupplier condition) {
        // A real-time limit of 15 s, because background threads run in real time while the looper
        // only runs when idled.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each pass also moves the fake clock by 50 ms, so a long wait lets posted timers run
            // out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        settle();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected Dialog dialog() {
        // The latest dialog stays returned after it is dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the dialog shown last, or null. */
    protected String dialogMessage() {
        Dialog dialog = dialog();
        // The dialog's layout must contain R.id.message.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    protected void tapInDialog(int id) {
        // A dialog must be showing.
        dialog().findViewById(id).performClick();
        settle();
    }

    /** The texts of all shown text views under a view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
