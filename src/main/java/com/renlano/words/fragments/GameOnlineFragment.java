/*
 * Runs the online mode. Like the offline screen, it binds its own views and the activity's header
 * widgets and plays one GamePlay, but the word comes from Word.getOnlineWord instead of the
 * arguments. loadWord either starts a game from the stored online word or, when there is none or
 * it is already guessed, clicks refresh. Refresh clears the game, disables itself and sends
 * get_online_word through AsyncWordsGet. Winning offers a button that deletes the stored word and
 * calls loadWord again.
 */
package com.renlano.words.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlano.words.Functions;
import com.renlano.words.GamePlay;
import com.renlano.words.HttpQuery;
import com.renlano.words.LibPredicateLayout;
import com.renlano.words.PlayActionsInterface;
import com.renlano.words.R;
import com.renlano.words.Theming;
import com.renlano.words.Word;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.dialogs.RatePleaseDialog;
import com.renlano.words.dialogs.SendWordDialog;
import com.renlano.words.dialogs.WinDialog;
import com.renlano.words.httprequests.AsyncDescriptionGet;
import com.renlano.words.httprequests.AsyncWordsGet;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GameOnlineFragment extends Fragment implements PlayActionsInterface, OnClickListener, OnItemClickListener {

	private ImageButton backspace_btn, clear_btn, help_btn, shuffle_btn, refresh_btn;
	private TextView balls_text, level_text, word_info_text, input_text;
	private TextView word_text;
	private GridView words_table_grid;
	private float scale;
	/**
	 * Null until a stored online word is loaded; the shuffle and backspace handlers check it
	 * before use.
	 */
	private GamePlay play_game;
	private FragmentManager fragmentManager;
	private RatePleaseDialog ratePlease;

	private LibPredicateLayout buttons_container_layout;

	/**
	 * Last description request; taps are ignored until it reports complete.
	 */
	private AsyncDescriptionGet get_description;
	private GameOnlineFragment context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker t = Functions.getTracker(getActivity());
		t.setScreenName("Онлайн режим");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		context = this;

		View view = inflater.inflate(R.layout.fragment_online_game, null);

		scale = getResources().getDisplayMetrics().density;
		clear_btn = (ImageButton) view.findViewById(R.id.bAddWord);
		backspace_btn = (ImageButton) view.findViewById(R.id.bBackspace);
		help_btn = ((GeneralActivity) getActivity()).getHintBtn();
		shuffle_btn = (ImageButton) view.findViewById(R.id.ibShuffle);
		balls_text = ((GeneralActivity) getActivity()).getBallsText();
		level_text = ((GeneralActivity) getActivity()).getLevelText();
		word_text = (TextView) view.findViewById(R.id.tvWord);
		word_info_text = (TextView) view.findViewById(R.id.tvWordInfo);
		input_text = (TextView) view.findViewById(R.id.tvInput);
		words_table_grid = (GridView) view.findViewById(R.id.gvSubWords);
		buttons_container_layout = (LibPredicateLayout) view.findViewById(R.id.plChars);
		refresh_btn = (ImageButton) view.findViewById(R.id.o_refresh_btn);
		Theming.setTextViewStyle(new TextView[]{word_text, input_text, word_info_text}, getActivity());
		input_text.setTextColor(Color.WHITE);

		// font_size multiplier on the inflated pixel size, so "0.8" turns 20px into 16px.
		float font_scale = Float.parseFloat(GeneralActivity.preferences.getString("font_size", "1"));
		word_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_text.getTextSize() * font_scale);
		word_info_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_info_text.getTextSize() * font_scale);

		words_table_grid.setOnItemClickListener(this);
		help_btn.setOnClickListener(this);
		shuffle_btn.setOnClickListener(this);
		clear_btn.setOnClickListener(this);
		backspace_btn.setOnClickListener(this);
		// refresh_btn must have its listener before loadWord runs, because loadWord may fetch a
		// word by calling performClick on it.
		refresh_btn.setOnClickListener(this);

		// With no playable stored word, this starts the first fetch instead of a game.
		loadWord();

		AdView mAdView = (AdView) view.findViewById(R.id.o_ad);
		RelativeLayout rlbAd = (RelativeLayout) view.findViewById(R.id.rloAds);
		Functions.showAds(rlbAd, mAdView);
		// Kept for onDestroyView, which still shows the rate dialog after the view is gone.
		fragmentManager = getActivity().getSupportFragmentManager();

		return view;
	}

	@Override
	public void updateGUI(GamePlay play_game) {
		this.play_game = play_game;
		balls_text.setText(play_game.balls + "");
		level_text.setText(play_game.level + "");
		int words_left = play_game.subWords.length - play_game.finded_words.size();
		word_info_text.setText(getString(R.string.left_, words_left, play_game.subWords.length));
		word_text.setText(play_game.word.getTitle());
		setHelpEnable();

		String input_word = input_text.getText() + "";
		if (input_word == null || input_word.trim().equals("")) {
			clear_btn.setEnabled(false);
			backspace_btn.setEnabled(false);
		} else {
			clear_btn.setEnabled(true);
			backspace_btn.setEnabled(true);
		}
	}

	@Override
	public void loaded() {

	}

	@Override
	public void guessed(String word) {

	}

	@Override
	public void win(Word word) {
		WinDialog wd = new WinDialog();
		wd.setPositiveButton(R.string.choose_next_word, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Word word = Word.getOnlineWord(getActivity());
				if (word != null) {
					word.delete();
				}
				loadWord();
			}
		});
		wd.show(getActivity().getSupportFragmentManager(), null);
	}

	@Override
	public void setHelpEnable() {
		if (play_game != null) {
			if (play_game.balls >= Math.abs(play_game.BALLS_HELP)) {
				help_btn.setEnabled(true);
			} else {
				help_btn.setEnabled(false);
			}
		} else {
			help_btn.setEnabled(false);
		}
	}

	@Override
	public void loadWord() {
		Word word = Word.getOnlineWord(getActivity());
		// no stored word or it is fully guessed: fetch a new one
		if (word == null || word.getGuess() == 1) {
			refresh_btn.performClick();
		} else {
			if (play_game != null) {
				play_game.clear();
			}
			play_game = new GamePlay(this, word.getId());
			play_game.startGame();
		}
	}

	@Override
	public LibPredicateLayout getButtonsContainer() {
		return buttons_container_layout;
	}

	@Override
	public GridView getWordsContainer() {
		return words_table_grid;
	}

	@Override
	public void setWidths(Integer btn_size) {
		refresh_btn.getLayoutParams().width = btn_size;
		clear_btn.getLayoutParams().width = btn_size;
		clear_btn.getLayoutParams().height = btn_size;
		backspace_btn.getLayoutParams().width = btn_size;
		backspace_btn.getLayoutParams().height = btn_size;
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public void setEnabledButtons(Boolean enabled) {
		refresh_btn.setEnabled(enabled);
	}

	@Override
	public TextView getWordTextInput() {
		return input_text;
	}

	@Override
	public TextView getWordInfoText() {
		return word_info_text;
	}

	@Override
	public android.content.Context getContext() {
		return getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		((GeneralActivity) getActivity()).showHintBtn();
		if (play_game != null) {
			updateGUI(play_game);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		int market_canceled = GeneralActivity.preferences.getInt("market_canceled", 0);
		if (isRemoving() && Functions.MARKET_ENABLED && market_canceled == 0) {
			ratePlease = new RatePleaseDialog();
			ratePlease.show(fragmentManager, null);
		}
	}



	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.g_help_btn:
				play_game.help();
				break;

			case R.id.ibShuffle:
				// No game yet while the first word is being fetched.
				if (play_game != null) {
					play_game.shuffleButtons();
				}
				break;

			// bAddWord passes non-blank input to SendWordDialog as its "word" argument.
			case R.id.bAddWord: {
				Bundle data = new Bundle();
				String word = input_text.getText() + "";
				if (word != null && !word.trim().equals("")) {
					data.putString("word", word);
					SendWordDialog swd = new SendWordDialog();
					swd.setArguments(data);
					swd.show(getActivity().getSupportFragmentManager().beginTransaction(), null);
				}
				break;
			}

			// Removes the last typed letter. The last id in history names the letter button to
			// re-enable, so "DOG" becomes "DO" and the G button is usable again. The GUI is then
			// redrawn so that empty input disables these buttons.
			case R.id.bBackspace:
				if (play_game != null) {
					String input = input_text.getText() + "";
					if (play_game.history.size() > 0) {
						Integer button_id = play_game.history.get(play_game.history.size() - 1);
						Button btn = (Button) getActivity().findViewById(button_id);
						btn.setEnabled(true);
						play_game.history.remove(button_id);
						input = input.substring(0, input.length() - 1);
						input_text.setText(input);
					}
					play_game.checkLoadList();
					updateGUI(play_game);
				}
				break;

			// Fetches a new online word. The current game is cleared, the title shows the loading
			// text, and refresh stays disabled until setEnabledButtons turns it back on. The
			// request carries the device's Android ID.
			case R.id.o_refresh_btn:
				if (play_game != null) {
					play_game.clear();
				}
				word_text.setText(getActivity().getResources().getString(R.string.loading_));
				refresh_btn.setEnabled(false);
				AsyncWordsGet get_words = new AsyncWordsGet(context);
				HttpQuery get_words_query = new HttpQuery(get_words, false);
				get_words_query.send("get_online_word?id=" + Functions.getAndroidID(getActivity()));
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		switch (adapter.getId()) {
			case R.id.gvSubWords: {
				TextView row_text = (TextView) view.findViewById(R.id.row_text);
				if (get_description == null || get_description.complete) {
					// words not yet guessed are masked with bullets
					if (row_text.getText().toString().contains("•")) {
						return;
					}

					get_description = new AsyncDescriptionGet(context, row_text.getText() + "");
					HttpQuery get_description_query = new HttpQuery(get_description, false);
					get_description_query.send("get_description?word=" + row_text.getText() + "&id=" + Functions.getAndroidID(context.getActivity()));
					break;
				}
				break;
			}
		}
	}
}
