/*
 * Runs one two-player word duel whose moves travel over a web socket. Resuming the screen starts
 * the socket, and its callbacks in WebSocketActionsDuel move through connect, auth and duel
 * loading. authSuccess asks the server for the duel, and loadedDuelSuccess builds a GamePlay that
 * reports back through PlayActionsDuel. Each server step message then decides whose turn it is and
 * restarts a per-turn countdown. The finish message pays out the bet and shows the result.
 * play_game, timeout and isMyStep are shared between the game callbacks, the socket callbacks and
 * the timer runnable.
 */
package com.renlano.words.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlano.words.Duel;
import com.renlano.words.Functions;
import com.renlano.words.GamePlay;
import com.renlano.words.HttpQuery;
import com.renlano.words.LibPredicateLayout;
import com.renlano.words.PlayActionsInterface;
import com.renlano.words.R;
import com.renlano.words.SubWord;
import com.renlano.words.Theming;
import com.renlano.words.Word;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.dialogs.RatePleaseDialog;
import com.renlano.words.dialogs.SendWordDialog;
import com.renlano.words.dialogs.WinDialog;
import com.renlano.words.httprequests.AsyncDescriptionGet;
import com.renlano.words.httprequests.AsyncWordsGet;
import com.renlano.words.ws.WebSocketActions;
import com.renlano.words.ws.WebSocketActionsObject;
import com.renlano.words.ws.WebSocketClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GameDuelFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final String TAG = "DEBUG_GAME_DUEL";

    private TextView tvInput;
    private TextView tvWord;
    private TextView tvWordInfo;
    private TextView tvDuelOpponent;
    private TextView tvDuelTimer;
    private TextView tvDuelBet;
    private GridView gvSubWords;
    private ImageButton bAddWord;
    private ImageButton bBackspace;
    private ImageButton help_btn;
    private TextView balls_text;
    private TextView level_text;
    private ImageButton ibShuffle;
    private LibPredicateLayout plChars;
    private GamePlay play_game;
    private PlayActionsInterface playActions;
    private FragmentManager fragmentManager;
    /**
     * Read from the "duel" parcelable argument; it supplies the bet, the nicknames, the duel id
     * sent on every socket call and the per-turn time limit.
     */
    private Duel duel;
    private WebSocketClient webSocketClient;
    private float scale;
    private RatePleaseDialog ratePlease;
    private AsyncDescriptionGet get_description;
    /**
     * Holds this fragment so anonymous and inner code can reach getActivity() through it.
     */
    private GameDuelFragment context;
    /**
     * Seconds left in the current turn, counted down by timeoutRunnable; 0 means no countdown is
     * running.
     */
    private int timeout = 0;
    /**
     * Created with the fragment, so its ticks run on the thread that constructs the fragment,
     * which is where the views may be touched.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Set from each step message and read by the timer to decide whether the letter buttons should
     * be re-enabled.
     */
    private boolean isMyStep = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker mTracker = Functions.getTracker(getActivity());
        mTracker.setScreenName("Дуэль");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        context = this;
        View v = inflater.inflate(R.layout.fragment_duel_game, null);

        scale = getResources().getDisplayMetrics().density;
        bAddWord = (ImageButton) v.findViewById(R.id.bAddWord);
        bBackspace = (ImageButton) v.findViewById(R.id.bBackspace);
        help_btn = ((GeneralActivity) getActivity()).getHintBtn();
        ibShuffle = (ImageButton) v.findViewById(R.id.ibShuffle);
        balls_text = ((GeneralActivity) getActivity()).getBallsText();
        level_text = ((GeneralActivity) getActivity()).getLevelText();
        tvWord = (TextView) v.findViewById(R.id.tvWord);
        tvWordInfo = (TextView) v.findViewById(R.id.tvWordInfo);
        tvInput = (TextView) v.findViewById(R.id.tvInput);
        tvDuelOpponent = (TextView) v.findViewById(R.id.tvDuelOpponent);
        tvDuelTimer = (TextView) v.findViewById(R.id.tvDuelTimer);
        tvDuelBet = (TextView) v.findViewById(R.id.tvDuelBet);

        gvSubWords = (GridView) v.findViewById(R.id.gvSubWords);
        plChars = (LibPredicateLayout) v.findViewById(R.id.plChars);

        Theming.setTextViewStyle(new TextView[]{tvWord, tvInput, tvWordInfo, tvDuelOpponent, tvDuelTimer, tvDuelBet}, getActivity());
        tvInput.setTextColor(Color.WHITE);

        // The "font_size" preference is a float multiplier stored as a string, and "1" keeps the
        // layout size. For example, "1.2" turns a 40 px word into 48 px. A value that is not
        // numeric makes parseFloat throw here.
        float fontSize = Float.parseFloat(GeneralActivity.preferences.getString("font_size", "1"));
        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * tvWord.getTextSize());
        tvWordInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * tvWordInfo.getTextSize());

        gvSubWords.setOnItemClickListener(this);
        help_btn.setOnClickListener(this);
        ibShuffle.setOnClickListener(this);
        bAddWord.setOnClickListener(this);
        bBackspace.setOnClickListener(this);

        // A missing "duel" argument would make every later duel call fail with a null pointer.
        duel = getArguments().getParcelable("duel");
        tvDuelOpponent.setText(getResources().getString(R.string.ws_vs, duel.getNick(), duel.getOpponentNick()));
        tvDuelBet.setText(getResources().getString(R.string.ws_bet, duel.getBet()));

        playActions = new PlayActionsDuel();
        // The socket is started in onResume and stopped in onPause and onStop, so it only runs
        // while the screen is visible.
        webSocketClient = new WebSocketClient(new WebSocketActionsDuel());

        AdView adView = (AdView) v.findViewById(R.id.ad);
        RelativeLayout rlbAd = (RelativeLayout) v.findViewById(R.id.rlAds);
        Functions.showAds(rlbAd, adView);

        fragmentManager = getActivity().getSupportFragmentManager();

        return v;
    }

    /**
     * A non-null timeout is the server's remaining time and is used as given. With null, the
     * duel's full limit is loaded and shown at once. Either way stopTimer runs first, so two
     * countdowns never overlap, and the first decrement comes one second later.
     */
    private void startTimer(Integer timeout) {
        stopTimer();

        if (timeout != null) {
            this.timeout = timeout;
        } else {
            this.timeout = duel.getTimeout();
            resetTimer();
        }

        timeoutHandler.postDelayed(timeoutRunnable, 1000);
    }

    /**
     * Zeroes the counter before refreshing, so the display shows the stopped state rather than the
     * last remaining value.
     */
    private void stopTimer() {
        timeout = 0;
        timeoutHandler.removeCallbacks(timeoutRunnable);
        resetTimer();
    }

    /**
     * Duels without a time limit (getTimeout() of 0 or less) show an empty timer. Otherwise the
     * remaining seconds are formatted into the timer view, and the bet is made visible again after
     * a status message hid it.
     */
    public void resetTimer() {
        if (duel.getTimeout() > 0) {
            tvDuelTimer.setText(Functions.secToHumanTime(timeout));
            tvDuelBet.setVisibility(View.VISIBLE);
        } else {
            tvDuelTimer.setText("");
        }
    }

    // Ежесекундный отсчёт хода; по истечении времени ввод блокируется
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // At zero, a timed duel locks input and tells the player to wait for the server to
            // finish the turn. Untimed duels just stop.
            if (timeout == 0) {
                stopTimer();
                if (duel.getTimeout() > 0) {
                    updateStatusText(R.string.ws_duel_wait_finish);
                    playActions.setEnabledButtons(false);
                }
            } else {
                // Each tick reschedules itself one second ahead until the counter reaches zero.
                timeout--;
                timeoutHandler.postDelayed(timeoutRunnable, 1000);

                int disabled_count = 0;
                for (int i = 0; i < play_game.buttons.length; i++) {
                    if (!play_game.buttons[i].isEnabled()) {
                        disabled_count++;
                    }
                }

                // Re-enables the letters when it is the player's turn but every button is still
                // disabled and nothing has been typed. For example, if all 7 buttons are off with
                // empty input, all 7 are turned back on. This only works because startTimer is
                // reached from stepDuelSuccess, after play_game exists.
                if (isMyStep && disabled_count == play_game.buttons.length && tvInput.getText().length() == 0) {
                    playActions.setEnabledButtons(isMyStep);
                }

                resetTimer();
            }
        }
    };

    /**
     * tvDuelTimer doubles as the status line. A status message replaces the time and hides the
     * bet, while null clears it and shows the bet again. Socket callbacks can arrive after the
     * fragment is detached, so views are touched only while it is added.
     */
    private void updateStatusText(Integer res) {
        if (isAdded()) {
            if (res == null) {
                tvDuelTimer.setText("");
                tvDuelBet.setVisibility(View.VISIBLE);
            } else {
                tvDuelTimer.setText(res);
                tvDuelBet.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        webSocketClient.stopSocketClient();
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        webSocketClient.stopSocketClient();
        super.onStop();
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the socket here begins the connect, auth and load sequence again after every
        // resume. The GUI is then refreshed from any game that is already loaded.
        webSocketClient.startSocketClient();
        ((GeneralActivity) getActivity()).showHintBtn();
        if (play_game != null) {
            playActions.updateGUI(play_game);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown's pending tick would otherwise keep this fragment until it reaches zero.
        stopTimer();
        // Проверяем нужно ли вывести диалог оценки приложения
        int market_canceled = GeneralActivity.preferences.getInt("market_canceled", 0);
        // The rating prompt appears only when the fragment is really being removed, the market is
        // enabled and the user has not declined before ("market_canceled" still 0).
        if (isRemoving() && Functions.MARKET_ENABLED && market_canceled == 0) {
            ratePlease = new RatePleaseDialog();
            ratePlease.show(fragmentManager, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.g_help_btn:
                play_game.help();
                break;

            case R.id.ibShuffle:
                // No game yet while the duel word is being loaded.
                if (play_game != null) {
                    play_game.shuffleButtons();
                }
                break;

            case R.id.bAddWord:
                Bundle bundle = new Bundle();
                // Prefixing with "" turns the CharSequence into a String, so the check below only
                // has to reject blank input.
                String word = "" + tvInput.getText();
                if (word != null && !word.trim().equals("")) {
                    bundle.putString("word", word);
                    SendWordDialog dialog = new SendWordDialog();
                    dialog.setArguments(bundle);
                    dialog.show(getActivity().getSupportFragmentManager().beginTransaction(), null);
                }
                break;

            case R.id.bBackspace:
                if (play_game != null) {
                    // Берем текущий текст пользователя
                    String user_text = "" + tvInput.getText();

                    // Проверка на количество введённых букв
                    if (play_game.history.size() > 0) {
                        // Находим id нажатой ранее кнопки
                        Integer id = play_game.history.get(play_game.history.size() - 1);
                        // Активируем её
                        ((Button) getActivity().findViewById(id)).setEnabled(true);
                        // Удаляем из истории
                        play_game.history.remove(id);

                        // Обновляем текст пользователя
                        tvInput.setText(user_text.substring(0, user_text.length() - 1));
                    }

                    // Runs after the undo so the found-word list and counters match the shortened
                    // input.
                    play_game.checkLoadList();

                    playActions.updateGUI(play_game);
                }
                break;

            case R.id.o_refresh_btn:
                if (play_game != null) {
                    play_game.clear();
                }
                // Clears the current game and asks the server for a new online word keyed by the
                // device's Android id. AsyncWordsGet returns the result through playActions.
                tvWord.setText(getActivity().getResources().getString(R.string.loading_));

                // Загружаем следуюшее слово
                AsyncWordsGet get_words = new AsyncWordsGet(playActions);
                HttpQuery request = new HttpQuery(get_words, false);
                request.send("get_online_word?id=" + Functions.getAndroidID(getActivity()));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        switch (parent.getId()) {
            case R.id.gvSubWords:
                TextView word = (TextView) itemView.findViewById(R.id.row_text);
                // Ignores a tap while an earlier description request has not completed, and
                // ignores entries containing "•". This keeps at most one lookup in flight.
                if ((get_description != null && !get_description.complete) || word.getText().toString().contains("•"))
                    break;

                get_description = new AsyncDescriptionGet(playActions, "" + word.getText());
                HttpQuery request = new HttpQuery(get_description, false);
                request.send("get_description?word=" + word.getText() + "&id=" + Functions.getAndroidID(context.getActivity()));
                break;
        }
    }

    /**
     * Bridges GamePlay to this fragment's views and turns game events into socket messages.
     * loaded() sends readyDuel and guessed() sends the guess with the duel id.
     */
    private class PlayActionsDuel implements PlayActionsInterface {
        @Override
        public void updateGUI(GamePlay gamePlayInstance) {
            // Stores the instance it is given, so any GamePlay that updates the GUI becomes the
            // fragment's current game.
            play_game = gamePlayInstance;

            balls_text.setText(gamePlayInstance.balls + "");
            level_text.setText(gamePlayInstance.level + "");

            // Counts the words still to be found. For example, 20 sub-words with 5 found shows
            // "left 15 of 20".
            int words_left = gamePlayInstance.subWords.length - gamePlayInstance.finded_words.size();
            Log.d(TAG, gamePlayInstance.finded_words.toString());

            tvWordInfo.setText(getString(R.string.left_, words_left, gamePlayInstance.subWords.length));

            tvWord.setText(gamePlayInstance.word.getTitle());

            setHelpEnable();

            String word = tvInput.getText() + "";
            // Add and backspace are usable only while the input holds non-blank text.
            if (word == null || word.trim().equals("")) {
                bAddWord.setEnabled(false);
                bBackspace.setEnabled(false);
            } else {
                bAddWord.setEnabled(true);
                bBackspace.setEnabled(true);
            }
        }

        @Override
        public void setHelpEnable() {
            // Hints are always off in a duel, whatever the game state.
            help_btn.setEnabled(false);
        }

        @Override
        public void loadWord() {
            webSocketClient.loadDuel(duel.getId());
        }

        @Override
        public LibPredicateLayout getButtonsContainer() {
            return plChars;
        }

        @Override
        public GridView getWordsContainer() {
            return gvSubWords;
        }

        @Override
        public void setWidths(Integer w) {
            // Makes both action buttons square with side w.
            bAddWord.getLayoutParams().width = w;
            bAddWord.getLayoutParams().height = w;

            bBackspace.getLayoutParams().width = w;
            bBackspace.getLayoutParams().height = w;
        }

        @Override
        public float getScale() {
            return scale;
        }

        @Override
        public void setEnabledButtons(Boolean enabled) {
            // Enabling touches only the letter buttons. Disabling also clears the typed word and
            // turns off add and backspace, so no half-built word survives into the opponent's
            // turn.
            for (int i = 0; i < play_game.buttons.length; i++) {
                play_game.buttons[i].setEnabled(enabled);
            }

            if (!enabled) {
                tvInput.setText("");
                bBackspace.setEnabled(enabled);
                bAddWord.setEnabled(enabled);
            }
        }

        @Override
        public TextView getWordTextInput() {
            return tvInput;
        }

        @Override
        public TextView getWordInfoText() {
            return tvWordInfo;
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public void win(Word word) {

        }

        @Override
        public void loaded() {
            // Tells the server this client has the duel word loaded.
            webSocketClient.readyDuel(duel.getId());
        }

        @Override
        public void guessed(String word) {
            webSocketClient.guess(word, duel.getId());
        }
    }

    private class WebSocketActionsDuel extends WebSocketActionsObject implements WebSocketActions {
        @Override
        public void connectBefore() {
            updateStatusText(R.string.ws_connect_to_server);
        }

        @Override
        public void connectSuccess() {
            updateStatusText(R.string.ws_connected);
        }

        @Override
        public void connectError(String message) {
            updateStatusText(R.string.ws_error_connection);
        }

        /**
         * Resets the countdown on an unexpected close and immediately reconnects, which restarts
         * the connect, auth and load sequence.
         */
        @Override
        public void connectClosed() {
            Log.d(TAG, "Added: " + isAdded());
            // The client reconnects only while the fragment is resumed. After pause or detach, a
            // closed socket stays closed.
            if (isResumed()) {
                stopTimer();
                webSocketClient.startSocketClient();
                updateStatusText(R.string.ws_disconnected);
            }
        }

        @Override
        public void authBefore() {
            updateStatusText(R.string.ws_auth);
        }

        @Override
        public void authError(String message) {
            updateStatusText(R.string.ws_auth_error);
        }

        @Override
        public void authSuccess() {
            updateStatusText(R.string.ws_authentificated);
            // Loading is requested only after authentication succeeds, because loadDuel needs an
            // authenticated connection.
            playActions.loadWord();
        }

        @Override
        public void loadedDuelBefore() {
            // Clears any earlier game before the server sends the word, so old letters and found
            // words do not stay on screen.
            if (play_game != null) {
                play_game.clear();
            }
            tvWord.setText(GeneralActivity.context.getResources().getString(R.string.loading_));

            updateStatusText(R.string.ws_load_word);
        }

        @Override
        public void loadedDuelSuccess(int word_id, boolean newGame, int timeout) {
            play_game = new GamePlay(playActions, word_id);
            play_game.startGame();
            if (newGame) {
                // The stake is taken only when the server reports a new game. For example, 100
                // balls with a bet of 10 becomes 90 and is saved. Reloading a running duel does
                // not charge again.
                play_game.balls -= duel.getBet();

                playActions.updateGUI(play_game);
                play_game.savePreferences();
            }

            // Letters stay locked until the first step message says whose turn it is.
            playActions.setEnabledButtons(false);
        }

        @Override
        public void stepDuelSuccess(boolean myStep, String word, Integer timeLeft) {
            Log.d(TAG, "word: " + word);

            // A non-null word is a word found in this step. It is added only if it is not already
            // listed, so a word echoed back for the player's own guess is not counted twice.
            if (word != null) {
                if (!play_game.finded_words.contains(word)) {
                    play_game.checkLoadList(false, word);
                }
            }
            playActions.setEnabledButtons(myStep);
            isMyStep = myStep;
            playActions.updateGUI(play_game);
            Functions.playSound(R.raw.add_word);

            // Each step restarts the countdown, either from the server's timeLeft or from the full
            // limit when none is sent.
            startTimer(timeLeft);
        }

        @Override
        public void finishGameSuccess(boolean win) {
            String congratulations;
            if (win) {
                // A zero bet uses its own message because there is nothing to pay out.
                if (duel.getBet() == 0) {
                    congratulations = getActivity().getResources().getString(R.string.congratulations_zero_duel);
                } else {
                    congratulations = getActivity().getResources().getString(R.string.congratulations_duel, duel.getBet() * 2);
                }

                // The winner gets twice the bet. With a bet of 10, the 10 taken at the start
                // becomes +20, a net gain of 10.
                play_game.balls += duel.getBet() * 2;

                playActions.updateGUI(play_game);
                play_game.savePreferences();
            } else {
                congratulations = getActivity().getResources().getString(R.string.loose_duel);
            }

            Functions.playSound(R.raw.win);
            // Marks every sub-word as found so loadList shows the complete answer list at the end.
            for (SubWord subWord : play_game.subWords) {
                if (!play_game.finded_words.contains(subWord.getTitle()))
                    play_game.finded_words.add(subWord.getTitle());
            }

            play_game.loadList();

            WinDialog winDialog = new WinDialog();
            winDialog.setCongratulations(congratulations);
            winDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming deletes the stored duel word, if there is one, and leaves the
                    // screen.
                    Word duelWord = Word.getDuelWord(getActivity());
                    if (duelWord != null) {
                        duelWord.delete();
                    }

                    getActivity().onBackPressed();
                }
            });
            winDialog.show(getActivity().getSupportFragmentManager(), null);

            // The countdown is stopped so its tick cannot overwrite the final win or loss status.
            stopTimer();
            if (win) {
                updateStatusText(R.string.ws_you_win);
            } else {
                updateStatusText(R.string.ws_you_loose);
            }
        }
    }
}
