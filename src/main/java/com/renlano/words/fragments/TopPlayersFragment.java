/*
 * Shows two leaderboard pages in a ViewPager, weekly first and all-time second, and fills their
 * grids from one server request. addPage inflates a titled page, appends it to pages and returns
 * its still-empty grid. Both grids go to AsyncTopPlayersGet, which handles the response to the
 * get_top_players query sent with this device's Android ID.
 */
package com.renlano.words.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renlano.words.Functions;
import com.renlano.words.HttpQuery;
import com.renlano.words.R;
import com.renlano.words.Theming;
import com.renlano.words.adapters.PagerViewAdapter;
import com.renlano.words.httprequests.AsyncTopPlayersGet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class TopPlayersFragment extends Fragment {
	List<View> pages;
	private LayoutInflater pv_inflater;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_top_players,null);
    	Tracker tracker = Functions.getTracker(getActivity());
		tracker.setScreenName("Доска почета");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		pv_inflater = LayoutInflater.from(getActivity());
		pages = new ArrayList<View>();
		// Page order follows the addPage calls, so the weekly board is the first page.
		GridView top_players_week_grid = addPage(getString(R.string.top_players_week_title));
		GridView top_players_grid = addPage(getString(R.string.top_players_title));
        PagerViewAdapter pagerAdapter = new PagerViewAdapter(pages);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.top_players_pager);
        viewPager.setAdapter(pagerAdapter);
    	// The grids are passed in the reverse of page order, all-time first and weekly second,
    	// matching the order of AsyncTopPlayersGet's constructor parameters.
    	AsyncTopPlayersGet get_top_players = new AsyncTopPlayersGet(getActivity(),top_players_grid,top_players_week_grid);
    	HttpQuery response = new HttpQuery(get_top_players,false);
		response.send("get_top_players?id="+Functions.getAndroidID(getActivity()));
		return v;
	}
	/**
	 * Has to run before the PagerViewAdapter is created, because the adapter is built from pages.
	 */
	private GridView addPage(String title){
		View page = pv_inflater.inflate(R.layout.page_top_players, null);
		TextView page_top_players_title_text = (TextView) page.findViewById(R.id.page_top_players_title_text);
		GridView top_players_grid = (GridView) page.findViewById(R.id.top_players_grid);
		Theming.setTextViewStyle(new TextView[] {page_top_players_title_text}, getActivity());
		page_top_players_title_text.setText(title);
		pages.add(page);
		return top_players_grid;
	}
}
