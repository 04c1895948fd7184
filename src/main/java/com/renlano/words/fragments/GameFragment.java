/*
 * Runs one offline word puzzle. onCreateView binds this layout's views and the header widgets
 * owned by GeneralActivity, applies the theme and the font-size preference, and then loadWord
 * builds a GamePlay for the word id passed in the arguments. The GamePlay receives this fragment
 * as its PlayActionsInterface. The getters below expose the letter container, the word grid, the
 * input text and the scale, while updateGUI and win carry game state back to the screen. Button
 * clicks and grid taps go through onClick and onItemClick, which act on the shared play_game and
 * then redraw.
 */
package com.renlano.words.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.Toast;

import com.renlano.words.Functions;
import com.renlano.words.GamePlay;
import com.renlano.words.HttpQuery;
import com.renlano.words.LibPredicateLayout;
import com.renlano.words.PlayActionsInterface;
import com.renlano.words.R;
import com.renlano.words.Season;
import com.renlano.words.Theming;
import com.renlano.words.Word;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.dialogs.RatePleaseDialog;
import com.renlano.words.dialogs.SendWordDialog;
import com.renlano.words.dialogs.WinDialog;
import com.renlano.words.httprequests.AsyncDescriptionGet;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GameFragment extends Fragment implements PlayActionsInterface, OnClickListener, OnItemClickListener {

	/**
	 * help_btn, balls_text and level_text come from the activity's header rather than this layout,
	 * so the online game screen rebinds the same widgets when it is created.
	 */
	private ImageButton backspace_btn, clear_btn, help_btn, shuffle_btn;
	private TextView balls_text, level_text, word_info_text, input_text;
	private TextView word_text;
	private GridView words_table_grid;
	private GamePlay play_game;
	/**
	 * Word id read from the fragment arguments in onCreateView; it is 0 when none is given.
	 */
	private int word_id;
	private float scale;

	/**
	 * Minimum ball count at which setHelpEnable turns the help button on.
	 */
	private final int BALLS_TO_HELP = 10;

	private LibPredicateLayout buttons_container_layout;

	/**
	 * Last description request; a new one starts only after this one reports complete.
	 */
	private AsyncDescriptionGet get_description;
	private FragmentManager fragmentManager;
	/**
	 * Self reference handed to each description request and used for the Android ID lookup.
	 */
	private GameFragment context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game, null);

		Tracker t = Functions.getTracker(getActivity());
		t.setScreenName("Обычная игра");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		scale = getResources().getDisplayMetrics().density;
		clear_btn = (ImageButton) view.findViewById(R.id.g_clear_btn);
		backspace_btn = (ImageButton) view.findViewById(R.id.g_backspace_btn);
		help_btn = ((GeneralActivity) getActivity()).getHintBtn();
		shuffle_btn = (ImageButton) view.findViewById(R.id.g_shuffle_btn);
		balls_text = ((GeneralActivity) getActivity()).getBallsText();
		level_text = ((GeneralActivity) getActivity()).getLevelText();
		word_text = (TextView) view.findViewById(R.id.g_word_text);
		word_info_text = (TextView) view.findViewById(R.id.g_word_info_text);
		input_text = (TextView) view.findViewById(R.id.g_input_text);
		words_table_grid = (GridView) view.findViewById(R.id.g_words_table_grid);
		buttons_container_layout = (LibPredicateLayout) view.findViewById(R.id.g_buttons_container_layout);

		context = this;

		Theming.setTextViewStyle(new TextView[]{word_text, input_text, word_info_text}, getActivity());
		input_text.setTextColor(Color.WHITE);

		// font_size is stored as a string and parsed as a float multiplier of the inflated pixel
		// size, so "1.25" turns 16px into 20px. The layout is inflated anew on each call, so the
		// factor never compounds.
		float font_scale = Float.parseFloat(GeneralActivity.preferences.getString("font_size", "1"));
		word_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_text.getTextSize() * font_scale);
		word_info_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_info_text.getTextSize() * font_scale);

		clear_btn.setOnClickListener(this);
		backspace_btn.setOnClickListener(this);
		// The activity's shared hint button gets this fragment as its listener, so its clicks
		// reach this onClick.
		help_btn.setOnClickListener(this);
		shuffle_btn.setOnClickListener(this);
		words_table_grid.setOnItemClickListener(this);
		// The coin and level icons also belong to the activity; tapping them shows a toast with
		// the current count.
		getActivity().findViewById(R.id.g_coins_image).setOnClickListener(this);
		getActivity().findViewById(R.id.g_level_image).setOnClickListener(this);

		// loadWord comes after all views and listeners are bound, so every getter of this
		// interface returns a live view by the time GamePlay is created.
		word_id = getArguments().getInt("word_id", 0);
		loadWord();

		AdView mAdView = (AdView) view.findViewById(R.id.g_ad);
		RelativeLayout rlbAd = (RelativeLayout) view.findViewById(R.id.rlbAds);
		Functions.showAds(rlbAd, mAdView);

		// Cached because onDestroyView still needs a manager to show the rate dialog.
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

		// Clear and backspace are enabled only while the input holds non-blank text.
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
		Season season = Season.get(getActivity(), word.getSeason());
		boolean game_complited = Season.isAllComplited(getActivity());
		if ((!game_complited && season.getProgress().intValue() != Season.WORDS_IN_SEASON)) {
			wd.setPositiveButton(R.string.choose_tour, new OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		} else {

			// back stack entry id saved by the fragment to return to
			final String key = game_complited ? "gtfid" : "sfid";
			// If every season is complete, the button pops back to the gtfid entry; otherwise it
			// pops back to sfid. POP_BACK_STACK_INCLUSIVE also undoes that entry itself, and a
			// missing key reads as 0.
			wd.setPositiveButton(game_complited ? R.string.online_mode : R.string.next_season, new OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
					int id = pref.getInt(key, 0);
					getActivity().getSupportFragmentManager().popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					// initHeader runs after the pop so the header is redrawn for the screen now on
					// top.
					GeneralActivity.context.initHeader();
				}
			});
		}
		wd.show(getActivity().getSupportFragmentManager(), null);
	}

	@Override
	public void setHelpEnable() {
		if (play_game != null) {
			if (play_game.balls >= BALLS_TO_HELP) {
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
		play_game = new GamePlay(this, word_id);
		play_game.startGame();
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
	public Context getContext() {
		return getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		((GeneralActivity) getActivity()).showHintBtn();
		if (play_game == null) {
			loadWord();
		} else {
			updateGUI(play_game);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The rate dialog is offered every time the screen is left, until "market_canceled" is set
		// to a non-zero value; not when the activity is recreated, which allows no dialog then.
		int market_canceled = GeneralActivity.preferences.getInt("market_canceled", 0);
		if (isRemoving() && Functions.MARKET_ENABLED && market_canceled == 0) {
			new RatePleaseDialog().show(fragmentManager, null);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.g_help_btn:
				play_game.help();
				break;

			case R.id.g_shuffle_btn:
				play_game.shuffleButtons();
				break;

			// This button sends the typed word to SendWordDialog as its "word" argument; blank
			// input opens nothing.
			case R.id.g_clear_btn: {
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

			// Undoes the last letter. history holds ids of pressed letter buttons, so with input
			// "CAT" the last id's button is re-enabled, that id is removed and the text is cut to
			// "CA".
			case R.id.g_backspace_btn:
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
					// checkLoadList and updateGUI run even when history is empty, so the button
					// states always follow the current input.
					play_game.checkLoadList();
					updateGUI(play_game);
				}
				break;

			case R.id.g_coins_image:
				Toast.makeText(getActivity(), getString(R.string.your_coins, play_game.balls), Toast.LENGTH_SHORT).show();
				break;

			case R.id.g_level_image:
			Toast.makeText(getActivity(), getString(R.string.your_level, play_game.level), Toast.LENGTH_SHORT).show();
			break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		switch (adapter.getId()) {
			case R.id.g_words_table_grid: {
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
