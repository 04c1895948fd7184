/*
 * Starts an online round from a downloaded word. On success, the previously stored online word is
 * deleted and the reply's "word" and "count" are saved as a new online Word. Each entry of "words"
 * becomes a sub_words row with guess 0. A GamePlay is then started for that word, charged 20 balls
 * (never below zero), sent, saved and shown. A bad reply shows a toast; a request error shows a
 * WordGetErrorDialog that is given the play interface.
 */
package com.renlano.words.httprequests;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renlano.words.GamePlay;
import com.renlano.words.PlayActionsInterface;
import com.renlano.words.R;
import com.renlano.words.Word;
import com.renlano.words.WordsDB;
import com.renlano.words.dialogs.WordGetErrorDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWordsGet implements AsyncTaskCallback {
    public PlayActionsInterface play_interface;
    public Context context;

    public AsyncWordsGet(PlayActionsInterface play_interface) {
        this.play_interface = play_interface;
        this.context = play_interface.getContext();
        // Help is enabled as soon as the request is set up, before any reply arrives.
        play_interface.setHelpEnable();
    }

    @Override
    public void onSuccess(String result) {
        if (context != null) {
            Word word = Word.getOnlineWord(context);
            if (word != null) {
                // The old online word is removed before parsing, so a bad reply leaves no online
                // word at all.
                word.delete();
            }

            try {
                JSONObject json = new JSONObject(result);
                // The buttons are re-enabled once the reply parses as JSON, even if a later field
                // turns out to be missing.
                play_interface.setEnabledButtons(true);
                String word_title = json.getString("word");
                Integer word_count = json.getInt("count");
                // The sub-words are read first, so a reply without them stores no word.
                JSONArray j_words = json.getJSONArray("words");
                Word new_word = new Word(context, word_title, word_count, 0);
                new_word.setOnline(1);
                new_word.save();
                WordsDB words_db = WordsDB.get(context);
                SQLiteDatabase words_dbh = words_db.getWritableDB();
                for (int i = 0; i < j_words.length(); i++) {
                    // Bound parameters carry the sub-word text and the new word's id; guess always
                    // starts at 0.
                    words_dbh.execSQL("INSERT INTO sub_words (title, word_id, guess) VALUES (?, ?, 0)", new Object[]{j_words.getString(i), new_word.getId()});
                }
                words_db.close();
                GamePlay play_game = new GamePlay(play_interface, new_word.getId());
                play_game.startGame();
                // For example, 50 balls become 30, while 15 become -5 and are then raised to 0.
                play_game.balls -= 20;
                if (play_game.balls < 0) {
                    play_game.balls = 0;
                }
                // The adjusted balls are sent first, then stored in preferences, and the GUI is
                // refreshed from the same GamePlay.
                play_game.sendBalls();
                play_game.savePreferences();
                play_interface.updateGUI(play_game);
            } catch (JSONException e) {
                Toast.makeText(context, context.getResources().getString(R.string.sorry_tech_on_server), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onError() {
        Activity activity = (Activity) context;
        // The error dialog and the re-enabled buttons are skipped when the activity is finishing.
        // The context must be a FragmentActivity for the dialog.
        if (!activity.isFinishing()) {
            WordGetErrorDialog d = new WordGetErrorDialog();
            d.setPlayInterface(play_interface);
            d.show(((FragmentActivity) context).getSupportFragmentManager(), null);
            play_interface.setEnabledButtons(true);
        }
    }
}
