/*
 * Runs one round of the word game: a main word whose letters become buttons, and a set of
 * sub-words to find among them. Each button click appends its letter to the input, disables the
 * button, and checks the typed text against the sub-words. A new match adds points, saves the
 * sub-word in the background, stores score and level, and sends them to the server. When every
 * sub-word is found, the level goes up and the win screen follows once the save finishes. The
 * constructor loads the word and preferences, and startGame must run before any clicks so that the
 * buttons exist.
 */
package com.renlano.words;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlano.words.adapters.TableArrayAdapter;
import com.renlano.words.dialogs.HelpDialog;
import com.renlano.words.httprequests.AsyncSendBalls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GamePlay {
    public Word word;
    public SubWord[] subWords;
    public int balls;
    public int level;
    public String nick;
    /**
     * Titles of the sub-words found so far, seeded in startGame from each sub-word's stored guess
     * flag.
     */
    public ArrayList<String> finded_words = new ArrayList<String>();
    public  Button[] buttons;
    /**
     * IDs of the clicked buttons, in click order; resetButtons clears it.
     */
    public ArrayList<Integer> history = new ArrayList<Integer>();
    /**
     * Index of the sub-word to highlight in the list, or -1 for none.
     */
    public Integer selected = -1;
    /**
     * Points added for a new word, charged for a hint, and added for completing the list.
     */
    public final Integer BALLS_WORD = 1;
    public final Integer BALLS_HELP = -10;
    public final Integer BALLS_WIN = 100;
    public static ArrayList<MediaPlayer> sounds;
    /**
     * Saves of found words run one at a time, in the order the words were found.
     */
    private static final Executor SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
    public String opponent;
    public String timeout;
    SharedPreferences preferences;

    /**
     * Number of buttons that fit across the screen width.
     */
    private Integer BUTTONS_COUNT = 6;
    private final String TAG = "DEBUG";
    private Context context;
    private PlayActionsInterface playInterface;
    /**
     * Self reference, so the anonymous click listener can pass this instance to updateGUI.
     */
    private GamePlay gamePlay;

    /**
     * Loads the word and its sub-words on the calling thread; stored balls default to 0, level to
     * 1 and nick to empty.
     */
    public GamePlay(PlayActionsInterface play_interface, Integer word_id) {
        this.gamePlay = this;
        this.playInterface = play_interface;
        this.context = play_interface.getContext();
        this.word = Word.get(this.context, word_id);
        this.subWords = this.word.getSubWords();

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        balls = preferences.getInt("balls", 0);
        level = preferences.getInt("level", 1);
        nick = preferences.getString("nick", "");
    }

    public void clear() {
        this.finded_words.clear();
        this.removeButtons();
        // An empty adapter with -1 leaves the list blank with nothing highlighted.
        this.playInterface.getWordsContainer().setAdapter(new TableArrayAdapter(this.context, new ArrayList<String>(), -1));
        this.playInterface.getWordInfoText().setText("");
    }

    public void startGame() {
        // Add finded words
        for (int i = 0; i < this.subWords.length; i++) {
            // A guess flag of 1 marks a sub-word found in an earlier session.
            if (this.subWords[i].getGuess() == 1) {
                this.finded_words.add(this.subWords[i].getTitle());
            }
        }

        // Buttons are created before the list is loaded, and the screen is told about the round
        // only after both are done.
        this.createButtons(); // Create buttons

        Log.d(TAG, "Online: "+this.word.getOnline());
            this.loadList(); // Load finded words list

        this.playInterface.updateGUI(this);
        this.playInterface.loaded();
    }

    public void sendBalls() {
        AsyncSendBalls send_balls = new AsyncSendBalls(context);
        HttpQuery request = new HttpQuery(send_balls, true);
        // Score, level, nick and device ID go out as query parameters, and the free-text values
        // are encoded first.
        request.send("send_balls?balls=" + this.balls + "&level=" + this.level + "&nick=" + encodeParam(this.nick) + "&id=" + encodeParam(Functions.getAndroidID(context)));
    }

    /**
     * Returns an empty string for null. URLEncoder turns spaces into "+", which is swapped for
     * "%20", so "Al B" becomes "Al%20B". UTF-8 is always supported, so the catch is not expected
     * to run.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return "";
        }

        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void createButtons()
    {
        this.buttons = new Button[this.word.getTitle().length()];

        Activity activity = (Activity) this.context;

        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        int display_width = metrics.widthPixels;

        // Six square buttons per screen width, each 2 px narrower: a 1080 px screen gives 1080 / 6
        // - 2 = 178 px.
        final int btnWidth = (display_width / BUTTONS_COUNT) - 2;

        this.playInterface.setWidths(btnWidth);

        for(Integer i = 0; i < this.word.getTitle().length(); i ++)
        {
            this.buttons[i] = new Button(context);
            this.buttons[i].setText(this.word.getTitle().substring(i, i+1));

            // IDs start at 1, matching each button's letter position plus one.
            this.buttons[i].setId(i + 1); // set a unique id

            this.buttons[i].setOnClickListener(add_text);
            this.buttons[i].setWidth(btnWidth);
            this.buttons[i].setHeight(btnWidth);
            this.buttons[i].setMinimumWidth(0); // the theme's button minimum would keep six from fitting

            this.playInterface.getButtonsContainer().addView(this.buttons[i], new ViewGroup.LayoutParams(2, 0));

            // Unit 0 is pixels, so the button letters match the input's text size exactly.
            this.buttons[i].setTextSize(0, this.playInterface.getWordTextInput().getTextSize());
        }
    }

    /**
     * Only the button texts are shuffled; buttons keep their IDs and positions, so history entries
     * stay valid.
     */
    public void shuffleButtons() {
        /* Shuffle array of buttons and assign visible values */
        ArrayList<String> letters = new ArrayList<String>();

        for (int i = 0; i < this.word.getTitle().length(); i++) {
            letters.add(this.word.getTitle().substring(i, i+1));
        }

        Collections.shuffle(letters);

        for (int i = 0; i < this.buttons.length; i++) {
            this.buttons[i].setText(letters.get(i));
        }
    }

    public void loadList(Integer selected) {
        /* Load and update finded words list */
        ArrayList<String> f = new ArrayList<String>(this.subWords.length);

        for (Integer i = 0; i < subWords.length; i++) {
            if (this.finded_words.contains(this.subWords[i].getTitle())) {
                f.add(this.subWords[i].getTitle());
            } else {
                // An unfound sub-word shows one bullet per letter, so "cat" appears as "•••".
                f.add(repeat("\u2022", this.subWords[i].getTitle().length()));
            }
        }

        TableArrayAdapter adapter = new TableArrayAdapter(this.context, f, selected);

        int first_position, last_position;

        // Visible positions are read before the adapter is replaced, so the previous scroll
        // position can be restored.
        first_position = this.playInterface.getWordsContainer().getFirstVisiblePosition();
        last_position = this.playInterface.getWordsContainer().getLastVisiblePosition();

        this.playInterface.getWordsContainer().setAdapter(adapter);

        // The list scrolls to the highlighted row only when it lies outside the visible rows;
        // otherwise it stays where it was.
        if (selected >= 0 && (first_position > selected || last_position < selected)) {
            this.playInterface.getWordsContainer().setSelection(selected);
        } else {
            this.playInterface.getWordsContainer().setSelection(first_position);
        }
    }

    /**
     * Same as loadList(Integer) but with no highlighted row.
     */
    public void loadList() {
        /* Load and update finded words list */
        ArrayList<String> f = new ArrayList<String>(this.subWords.length);

        for (Integer i = 0; i < subWords.length; i++) {
            if (this.finded_words.contains(this.subWords[i].getTitle())) {
                f.add(this.subWords[i].getTitle());
            } else {
                f.add(repeat("\u2022", this.subWords[i].getTitle().length()));
            }
        }

        TableArrayAdapter adapter = new TableArrayAdapter(this.context, f, -1);

        Integer first_position = this.playInterface.getWordsContainer().getFirstVisiblePosition();

        this.playInterface.getWordsContainer().setAdapter(adapter);
        this.playInterface.getWordsContainer().setSelection(first_position);
    }

    /**
     * Returns null for a null string and an empty string when times is zero or less.
     */
    private String repeat(String str, int times) {
        if (str == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < times; i++) {
            sb.append(str);
        }

        return sb.toString();
    }

    /**
     * Reveals the first unfound sub-word in list order, charging 10 points whatever the current
     * balance, then sends and stores the new score. When every sub-word is found, nothing happens.
     */
    public void help() {
        /* Show help */
        for (Integer i = 0; i < this.subWords.length; i++) {
            if (!this.finded_words.contains(this.subWords[i].getTitle())) {
                balls += BALLS_HELP;
                this.playInterface.updateGUI(this);

                HelpDialog helpDialog = new HelpDialog();
                Bundle bundle = new Bundle();
                bundle.putString("word", this.subWords[i].getTitle());
                helpDialog.setArguments(bundle);
                helpDialog.show(((FragmentActivity) this.playInterface.getContext()).getSupportFragmentManager(), null);

                this.sendBalls();
                this.savePreferences();

                break;
            }
        }
    }

    /**
     * Removes the views but keeps the array.
     */
    public void removeButtons() {
        /* Remove all buttons */
        if (this.buttons != null) {
            for(Integer i = 0; i < this.buttons.length; i ++) {
                this.playInterface.getButtonsContainer().removeView(this.buttons[i]);
            }
        }
    }

    /**
     * Does nothing before createButtons has run.
     */
    public void resetButtons() {
        /* Enable all buttons again */
        if (this.buttons != null) {
            for (Integer i = 0; i < this.buttons.length; i++) {
                if (this.buttons[i] != null) {
                    this.buttons[i].setEnabled(true);
                }
            }

            this.history.clear();
        }
    }

    /**
     * Returns the last sub-word whose title matches and highlights it; with no match it returns
     * null and leaves the highlight unchanged.
     */
    public SubWord findWord(String word_title) {
        SubWord sub_word = null;

        for (int i = 0; i < this.subWords.length; i++) {
            if (this.subWords[i].getTitle().equals(word_title)) {
                this.selected = i;
                sub_word = this.subWords[i];
            }
        }

        return sub_word;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addWord(SubWord sub_word) {
        Functions.playSound(R.raw.add_word);

        // The title is recorded on the UI thread before the save starts, so checkLoadList's win
        // test and the task's found count both include it.
        this.finded_words.add(sub_word.getTitle());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The save executor keeps the save from waiting behind other tasks on the default
            // serial executor.
            new SaveWordTask().executeOnExecutor(SAVE_EXECUTOR, sub_word);
        } else {
            // Before Honeycomb, executeOnExecutor is unavailable, so the default execute is used.
            new SaveWordTask().execute(sub_word);
        }
    }

    /**
     * Only an exact title match counts. An already-found word is only highlighted; a new one earns
     * 1 point when inc is true, and completing the list raises the level and, with inc, adds 100
     * more. For example, with 5 sub-words and 4 found, typing the fifth adds 101 points and 1
     * level.
     */
    public void checkLoadList(boolean inc, String word) {
        /* Update list */
        Integer old_selected = this.selected;
        // With no match the highlight becomes -1.
        this.selected = -1;

        if (this.subWords != null) {
            for (int i = 0; i < this.subWords.length; i++) {
                if (this.subWords[i].getTitle().equals(word)) {
                    if (this.finded_words.contains(this.subWords[i].getTitle())) {
                        this.selected = i;

                        break;
                    }

                    if (inc) {
                        balls++;
                    }

                    selected = i;
                    this.addWord(this.subWords[i]);

                    if (this.subWords.length == this.finded_words.size()) { // WIN
                        level++;
                        if (inc) {
                            balls += BALLS_WIN;
                        }
                    }

                    // Clearing the input and re-enabling the buttons starts a fresh attempt after
                    // each new word.
                    this.playInterface.getWordTextInput().setText("");
                    this.resetButtons();
                    this.playInterface.updateGUI(this);
                    this.sendBalls();
                    this.savePreferences();

                    if (inc) { // Player guessed the word
                        this.playInterface.guessed(this.subWords[i].getTitle());
                    }

                    break;
                }
            }
        }

        // The list is rebuilt only when the highlight changed, so two non-matching clicks in a row
        // do not reload it.
        if (!old_selected.equals(selected)) {
            this.loadList(selected);
        }
    }

    public void checkLoadList() {
        /* Check the currently typed word */
        checkLoadList(true, this.playInterface.getWordTextInput().getText().toString());
    }

    /**
     * Only balls and level are stored; apply writes them in the background.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("balls", balls);
        editor.putInt("level", level);
        editor.apply();
    }

    View.OnClickListener add_text = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            /* Add word */
            Button button = (Button) view;

            // Button IDs are recorded in click order.
            history.add(button.getId());

            playInterface.getWordTextInput().setText(playInterface.getWordTextInput().getText() + button.getText().toString());

            // A disabled button can't be reused, so each letter is used at most once per attempt.
            button.setEnabled(false);

            checkLoadList();
            playInterface.updateGUI(gamePlay);
        }
    };

    private class SaveWordTask extends AsyncTask<SubWord, Void, Boolean> {
        // The number of found words when this one was added, taken on the UI thread.
        private final int found_count = finded_words.size();

        @Override
        protected Boolean doInBackground(SubWord... sub_words) {
            // Only the first argument is used.
            SubWord sub_word = sub_words[0];

            // Marks the sub-word found, so the next startGame lists it.
            sub_word.setGuess(1);
            sub_word.save();

            // Progress is the number of found sub-words when this word was found.
            word.setProgress(found_count);
            word.save();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after the save, so the win screen appears only once progress
            // is stored, and only for the save of the word that completed the list.
            if (subWords.length == found_count) { // WIN
                Functions.playSound(R.raw.win);
                playInterface.win(word);
            }
        }
    }
}
