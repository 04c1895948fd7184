/*
 * Shows one ViewPager page per season with its lock state or progress, and opens a season's word
 * grid when an open page is tapped. loadSeasons rebuilds every page from Season.getAll and the
 * cached level and balls. It restores the last selected page from "season_selected" and keeps that
 * key and the indicator's previous/next labels in step as the user pages. addPage decides per
 * season whether it is locked by coins, locked by level or open, and only open pages get click and
 * touch handlers. Opening a locked season spends LEVEL_PRICE coins, saves the new balance and
 * unlocks the season.
 */
package com.renlano.words.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlano.words.Functions;
import com.renlano.words.R;
import com.renlano.words.Season;
import com.renlano.words.Theming;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.adapters.PagerViewAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.manuelpeinado.numericpageindicator.NumericPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SeasonsFragment extends Fragment {
	SharedPreferences settings;
	int level;
	int balls;
	/**
	 * Seasons from index LEVEL_PAID-1 (the tenth) onward cost coins instead of needing a level.
	 */
	int LEVEL_PAID = 10;
	/**
	 * Coin price passed to each paid season's page, and the amount subtracted when a locked season
	 * is opened.
	 */
	int LEVEL_PRICE = 1000;
	private GeneralActivity context;
	ViewPager viewPager;
	ArrayList<Season> seasons;
	List<View> pages;
	private NumericPageIndicator pageIndicator;
	private LayoutInflater pw_inflater;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_seasons,null);
    	Tracker tracker = Functions.getTracker(getActivity());
		tracker.setScreenName("Выбор сезона");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		context = (GeneralActivity) getActivity();
		TextView seasons_title_text = (TextView) v.findViewById(R.id.seasons_title_text);
		viewPager = (ViewPager) v.findViewById(R.id.seasons_pager);
		
		Theming.setTextViewStyle(new TextView[] {seasons_title_text}, context);
		pageIndicator = (NumericPageIndicator) v.findViewById(R.id.pageIndicator);
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Read once per view creation; a click that spends coins updates balls in memory and in
		// preferences together, so later rebuilds see the new balance.
		level = settings.getInt("level", 0);
		balls = settings.getInt("balls", 0);

		loadSeasons();
		return v;
	}
	public void loadSeasons() {
		pw_inflater= LayoutInflater.from(getActivity());
		pages = new ArrayList<View>();
        
		seasons = Season.getAll(getActivity());
		
        for(int i=0;i<seasons.size();i++) {
        	// Seasons before index LEVEL_PAID-1 need level i*5 and no coins, later ones need no
        	// level but LEVEL_PRICE coins; for example, index 3 needs level 15 and index 9 needs
        	// 1000 coins.
        	addPage(seasons.get(i),i < (LEVEL_PAID-1) ? (i * 5) : 0,i < (LEVEL_PAID-1) ? 0 : LEVEL_PRICE);
        }
        
        PagerViewAdapter pagerAdapter = new PagerViewAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        
        Integer season_selected = settings.getInt("season_selected", 0);
        
        // A stored index past the end, for example 5 when only 3 seasons load, falls back to the
        // first page.
        if(seasons.size() < season_selected+1)
        	season_selected = 0;
        
        pageIndicator.setViewPager(viewPager,season_selected);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int season_selected) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("season_selected",season_selected);
				editor.apply();
				
		        // Labels are only set where a neighbour exists, so on the first or last page the
		        // missing side keeps whatever text it had before.
		        if(season_selected-1 >= 0)
		        	pageIndicator.setPreviousButtonText(getString(R.string.prev_season,seasons.get(season_selected-1).getTitle()));
		        if(season_selected+1 < seasons.size())
		        	pageIndicator.setNextButtonText(getString(R.string.next_season,seasons.get(season_selected+1).getTitle()));
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
			
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
        customizePageIndicator(season_selected);
	}
	
	/**
	 * Applies the theme and text template, then labels the buttons with the neighbouring season
	 * titles for the starting page, the same way onPageSelected does for later pages.
	 */
	private void customizePageIndicator(int season) {
		pageIndicator.setTextTemplate(getString(R.string.custom_npi_text_template));
        pageIndicator.setShowStartEndButtons(false);
        pageIndicator.setShowChangePageButtons(true);
        pageIndicator.setTypeface(Theming.getTF(getActivity()));
        pageIndicator.setTextColor(Theming.text_color);
        pageIndicator.setPageNumberTextColor(Theming.text_color); 
        pageIndicator.setShadowLayer(Theming.SL_RADIUS, Theming.SL_DX, Theming.SL_DY, Theming.text_shadow);
        pageIndicator.setPressedButtonColor(getResources().getColor(R.color.indicators_pressed));
        
        if(season-1 >= 0)
        	pageIndicator.setPreviousButtonText(getString(R.string.prev_season,seasons.get(season-1).getTitle()));
        if(season+1 < seasons.size())
        	pageIndicator.setNextButtonText(getString(R.string.next_season,seasons.get(season+1).getTitle()));
	}
	private void addPage(final Season season,int need_level,int price){
		View page = pw_inflater.inflate(R.layout.page_seasons, null);
		RelativeLayout page_content_layout = (RelativeLayout) page.findViewById(R.id.page_content_layout);
		TextView seasons_pager_title_text = (TextView) page.findViewById(R.id.seasons_pager_title_text);
		seasons_pager_title_text.setText(season.getTitle());
		TextView seasons_pager_progress_text = (TextView) page.findViewById(R.id.seasons_pager_progress_text);
		Theming.setTextViewStyle(new TextView[] {seasons_pager_progress_text,seasons_pager_title_text}, context);
		final ImageView season_progress_image = (ImageView)page.findViewById(R.id.season_progress_image);
		
		Integer image_resource;
		
		// The coin lock is checked first, so a locked season the player cannot afford shows its
		// price even if the level would also block it.
		if(season.getLocked() == 1 && balls < price) {
			image_resource = R.drawable.locked_big;
			seasons_pager_progress_text.setText(getString(R.string.coins_need, price));
		} else if(level < need_level) {
			image_resource = R.drawable.locked_big;
			seasons_pager_progress_text.setText(getString(R.string.level_need, need_level));
		} else {
			// Maps progress to quarters of WORDS_IN_SEASON, 0 to 4, choosing one of five images;
			// for example, half the season's words gives 50/25 = 2 and the 50% image, while any
			// value outside 0..4 keeps the progress_big_0 default.
			Integer progress_mod = (int) Math.ceil(season.getProgress()*100/Season.WORDS_IN_SEASON/25); 
			image_resource = R.drawable.progress_big_0;
			
			switch(progress_mod) {
				case 0:
					image_resource = R.drawable.progress_big_0;
					break;
				case 1:
					image_resource = R.drawable.progress_big_25;
					break;
				case 2:
					image_resource = R.drawable.progress_big_50;
					break;
				case 3:
					image_resource = R.drawable.progress_big_75;
					break;
				case 4:
					image_resource = R.drawable.progress_big_100;
					break;
			}
			// A locked season that reaches this branch is affordable, so its page shows the price
			// instead of the word count.
			if(season.getLocked() == 1)
				seasons_pager_progress_text.setText(getString(R.string.coins_need, price));
			else
				seasons_pager_progress_text.setText(getString(R.string.words_in_season, season.getProgress(),Season.WORDS_IN_SEASON));
			page_content_layout.setOnClickListener(new View.OnClickListener() {
    			@Override
		    	public void onClick(View view) {
					FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
					
					fragmentTransaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
					Bundle bundle = new Bundle();
					bundle.putInt("season_id", season.getId());
					SeasonProgressFragment seasonProgressFragment = new SeasonProgressFragment();
					seasonProgressFragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.fragment_container, seasonProgressFragment);
					fragmentTransaction.addToBackStack(null);
					

					// The commit id is stored under "sfid" right after the transaction is
					// committed.
					int seasonsFragmentId = fragmentTransaction.commit();
					settings.edit().putInt("sfid", seasonsFragmentId).apply();
					// Opening a paid season for the first time spends the coins and unlocks it
					if(season.getLocked() == 1) {
						// Deducts LEVEL_PRICE, not the page's price argument, then refreshes the
						// activity header and saves the season as unlocked so the next rebuild
						// treats it as open.
						balls -= LEVEL_PRICE;
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("balls", balls);
						editor.apply();
						context.initHeader();
						season.setLocked(0);
						season.save();
					}
		    	}
			});
			// Darkens the image while pressed and clears the tint on release or cancel; returning
			// false leaves the touch to the click listener.
			page_content_layout.setOnTouchListener(new View.OnTouchListener() {
			   @Override
			   public boolean onTouch(View view, MotionEvent motionEvent) {
			           switch (motionEvent.getAction()) {
			               case MotionEvent.ACTION_DOWN: {
			            	   season_progress_image.getDrawable().setColorFilter(Color.rgb(220, 220, 220), android.graphics.PorterDuff.Mode.MULTIPLY);
			            	   season_progress_image.invalidate();
			            	   break;
			               }

			               case MotionEvent.ACTION_UP: {
			            	   season_progress_image.getDrawable().clearColorFilter();
			            	   season_progress_image.invalidate();
			                   break;
			               }

			               case MotionEvent.ACTION_CANCEL: {
			            	   season_progress_image.getDrawable().clearColorFilter();
			            	   season_progress_image.invalidate();
			                   break;
			               }
			           }
			           return false;
			   }
			});
		}
		// Locked pages get the locked image and no handlers, so taps on them do nothing.
		season_progress_image.setImageResource(image_resource);
		pages.add(page);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds all pages and a new adapter on every resume so coin, level and progress changes
		// show; on first show this runs after onCreateView's own call, so the pages are built
		// twice.
		loadSeasons();
	}
}
