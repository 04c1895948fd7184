/*
 * Lets the player pick offline seasons or online mode, pushing the chosen screen onto the back
 * stack with custom animations. Online mode needs a stored nick; without one, LoginDialog is shown
 * with GameOnlineFragment's class name instead of a transaction. Each committed transaction id is
 * saved as gtfid so a later screen can pop back here.
 */
package com.renlano.words.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlano.words.Functions;
import com.renlano.words.R;
import com.renlano.words.dialogs.LoginDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GameTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * Default shared preferences, read for the nick and written with gtfid.
     */
    SharedPreferences preferences;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_type, null);

        Tracker t = Functions.getTracker(getActivity());
        t.setScreenName("Выбор типа игры");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        context = getActivity();
        Button play = (Button) view.findViewById(R.id.play);
        Button online_mode = (Button) view.findViewById(R.id.online_mode);
        play.setOnClickListener(this);
        online_mode.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {

        // The transaction is built before the branch so both cases share its animations; it stays
        // empty when the login dialog is used instead.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        switch (view.getId()) {
            case R.id.play:
                fragmentTransaction.replace(R.id.fragment_container, Fragment.instantiate(getActivity(), SeasonsFragment.class.getName()));
                break;
            case R.id.online_mode:
                String nick = preferences.getString("nick", "");
                if (nick.equals("")) {
                    enterNick();
                } else {
                    fragmentTransaction.replace(R.id.fragment_container, Fragment.instantiate(getActivity(), GameOnlineFragment.class.getName()));
                }
                break;
        }

        // The login dialog opens the online screen itself; an empty entry would only cost a back press.
        if (fragmentTransaction.isEmpty()) return;
        fragmentTransaction.addToBackStack(null);
        int id = fragmentTransaction.commit();
        // saved so other screens can pop back to this point
        preferences.edit().putInt("gtfid", id).apply();
    }

    @Override
    public void onStart() {
        super.onStart();
	}

	/**
	 * Shows the login dialog and hands it GameOnlineFragment's class name as the screen to open
	 * after login.
	 */
	public void enterNick() {
        LoginDialog loginDialog = new LoginDialog();
        loginDialog.setClassName(GameOnlineFragment.class.getName());
        loginDialog.show(getActivity().getSupportFragmentManager(), null);
	}
}
