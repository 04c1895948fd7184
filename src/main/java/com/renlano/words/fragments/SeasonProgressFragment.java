/*
 * Lists the words of one season in a grid and opens the game for a tapped word. The season comes
 * from the "season_id" argument, which falls back to 0 if absent. loadWords reads that season's
 * words offline and rebuilds the adapter. It runs at view creation and again on every resume, so
 * results from a finished game show when the player comes back through the back stack.
 */
package com.renlano.words.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renlano.words.Functions;
import com.renlano.words.R;
import com.renlano.words.Theming;
import com.renlano.words.Word;
import com.renlano.words.adapters.SeasonsAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class SeasonProgressFragment extends Fragment {
	Typeface tf;
	private Integer season_id;
	private ArrayList<Word> words;
	/**
	 * The grid of this instance's current view; loadWords fills it.
	 */
	private GridView season_grid;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_season_progress,null);
		tf = Typeface.createFromAsset(getActivity().getAssets(),"palm.ttf");
		TextView season_title_text = (TextView) v.findViewById(R.id.season_title_text); 
		season_title_text.setTypeface(tf);
		season_grid = (GridView) v.findViewById(R.id.words_grid);
		season_grid.setOnItemClickListener(itemClick);
    	season_title_text.setTextColor(Theming.text_color);
    	season_title_text.setShadowLayer(Theming.SL_RADIUS, Theming.SL_DX, Theming.SL_DY, Theming.text_shadow);
    	// Must be read before loadWords, which looks words up by this id.
    	season_id = getArguments().getInt("season_id", 0);
    	Tracker tracker = Functions.getTracker(getActivity());
    	tracker.setScreenName("Сезон "+season_id);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
    	loadWords();
		return v;
	}
    /**
     * Grid positions index straight into words because the adapter is built from that same list;
     * the word id goes to GameFragment as "word_id", and the back stack entry lets Back return to
     * this grid.
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
    	@Override
   	 	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
			Bundle bundle = new Bundle();
			bundle.putInt("word_id", words.get(position).getId());
			GameFragment gameFragment = new GameFragment();
			gameFragment.setArguments(bundle);
			fragmentTransaction.replace(R.id.fragment_container, gameFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
   		}
    };
    /**
     * Replaces both words and the adapter on each call; season_grid must already be set by
     * onCreateView or this throws.
     */
    public void loadWords() {
        words = Word.getOfflineWords(getActivity(),season_id);
		SeasonsAdapter adapter = new SeasonsAdapter(getActivity(),words);
		season_grid.setAdapter(adapter);
    }
    @Override 
    public void onResume() {
    	super.onResume();
    	loadWords();
    }
}
