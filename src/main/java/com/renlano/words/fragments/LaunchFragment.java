/*
 * Builds the main menu, reports a screen view to analytics, and sends a UX event for most taps.
 * Each button tap becomes a fragment swap in R.id.fragment_container, a new activity, a Play Store
 * link or a billing purchase flow. onCreateView wires every button to onClick and captures the
 * fragmentManager that onClick later depends on. It also hides the buy and Google Play buttons
 * according to the Functions flags and the stored remove_ads preference. onDestroy cancels the
 * static HttpQuery.task, so a request still held there is marked cancelled when the menu goes
 * away.
 */
package com.renlano.words.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.renlano.words.Functions;
import com.renlano.words.HttpQuery;
import com.renlano.words.R;
import com.renlano.words.activities.ActivityHelp;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.dialogs.LoginDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Main menu screen. Every button routes through onClick, which opens a fragment transaction for
 * each tap and commits it only when the branch put a screen into it.
 */
public class LaunchFragment extends Fragment implements View.OnClickListener {
    
	/**
	 * Taken from the host activity in onCreateView; onClick needs it set, so taps can only be
	 * handled once the view has been created.
	 */
	FragmentManager fragmentManager;
	Button buy;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_launch,null);
    	Tracker tracker = Functions.getTracker(getActivity());
		tracker.setScreenName("Меню");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		Button play = (Button) v.findViewById(R.id.play);
		Button settings = (Button) v.findViewById(R.id.settings);
		Button top = (Button) v.findViewById(R.id.top);
		Button duels = (Button) v.findViewById(R.id.duels);
		Button google_play = (Button) v.findViewById(R.id.google_play);
		buy = (Button) v.findViewById(R.id.buy);
		ImageButton rules = (ImageButton) v.findViewById(R.id.rules);
		settings.setOnClickListener(this);
		play.setOnClickListener(this);
		google_play.setOnClickListener(this);
		top.setOnClickListener(this);
		rules.setOnClickListener(this);
		duels.setOnClickListener(this);
		buy.setOnClickListener(this);

		fragmentManager = getActivity().getSupportFragmentManager();
		
		// remove_ads defaults to false, so the buy button shows unless billing is disabled or the
		// preference has been set to true.
		boolean remove_ads = GeneralActivity.preferences.getBoolean("remove_ads", false);
		
		if(!Functions.BILLING_ENABLED || remove_ads)
		   buy.setVisibility(View.GONE);
		
		if(!Functions.MARKET_ENABLED)
			google_play.setVisibility(View.GONE);
		return v;
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onClick(View view) {
		 // The transaction is begun before the switch and committed after it only when a branch
		 // replaced the screen; rules, Google Play, buy or a missing nick add no back stack entry.
		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		 fragmentTransaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
		 // Stays null only for a duels tap without a nick, and then no analytics event is sent.
		 String action = null;
		 switch (view.getId()) {
		 	case R.id.play:
		 		fragmentTransaction.replace(R.id.fragment_container, Fragment.instantiate(getActivity(), GameTypeFragment.class.getName()));
		 		action = "Играть";
		 		break;
		 	case R.id.settings:
		 		fragmentTransaction.replace(R.id.fragment_container, Fragment.instantiate(getActivity(), SettingsFragment.class.getName()));
		 		action = "Настройки";
		 		break;
		 	case R.id.rules:
		 		Intent intent = new Intent(getActivity(), ActivityHelp.class);
		 		startActivity(intent);
		 		action = "Помощь";
		 		break;
		 	case R.id.top:
		 		fragmentTransaction.replace(R.id.fragment_container, Fragment.instantiate(getActivity(), TopPlayersFragment.class.getName()));
		 		action = "Доска почета";
		 		break;
		 	case R.id.duels:
		 		// An absent nick reads as the default "", so both missing and empty nicks open the
		 		// login dialog instead of the duels screen.
		 		if(GeneralActivity.preferences.getString("nick", "").equals(""))
		 			enterNick();
		 		else {
		 			fragmentTransaction.replace(R.id.fragment_container, Fragment.instantiate(getActivity(), DuelsFragment.class.getName()));
		 			action = "Дуэли";
		 		}	
		 		break;
		 	case R.id.google_play:
		 		Intent intent_google = new Intent(Intent.ACTION_VIEW);
		    	intent_google.setData(Uri.parse(Functions.MARKET_URI));
		    	startActivity(intent_google);
		    	action = "Отзыв в Google Play";
		    	break;
		    case R.id.buy:
		    	// Starts the purchase of "upgrade_game" with request code 10000 through the
		    	// activity's billing helper; the outcome arrives through the activity's
		    	// mPurchaseFinishedListener, not in this fragment.
		    	GeneralActivity.context.mHelper.launchPurchaseFlow(getActivity(), "upgrade_game", 10000,((GeneralActivity) getActivity()).mPurchaseFinishedListener, "");
		    	
		    	action = "Убрать рекламу";
		    	break;
		 }
		 if(action != null) {
			 Tracker tracker = Functions.getTracker(getActivity());
			 tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction(action).build());
		 }
			 
		 if(!fragmentTransaction.isEmpty()) {
			 fragmentTransaction.addToBackStack(null);
			 fragmentTransaction.commit();
		 }
	}
	@Override
	public void onResume() {
		super.onResume();
    }
	@Override 
	public void onDestroy() {
		// cancel(false) marks the task cancelled without interrupting work already running on its
		// background thread.
		if(HttpQuery.task != null)
			HttpQuery.task.cancel(false);
		super.onDestroy();
	}
	/**
	 * Shows the login dialog on the activity's fragment manager and passes DuelsFragment's class
	 * name to it.
	 */
	public void enterNick() {
		LoginDialog loginDialog = new LoginDialog();
        loginDialog.setClassName(DuelsFragment.class.getName());
		loginDialog.show(getActivity().getSupportFragmentManager(), null);
	}
}
