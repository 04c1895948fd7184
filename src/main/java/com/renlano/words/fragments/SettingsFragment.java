/*
 * Shows the preference screen from R.xml.settings and hides the activity header while it is
 * visible. It reapplies the background to R.id.general_layout on creation and again whenever the
 * "background" preference changes.
 */
package com.renlano.words.fragments;

import android.os.Bundle;
import android.preference.Preference;

import com.renlano.words.Functions;
import com.renlano.words.PreferenceCompatFragment;
import com.renlano.words.R;
import com.renlano.words.Theming;
import com.renlano.words.activities.GeneralActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsFragment extends PreferenceCompatFragment {
	
	Preference.OnPreferenceChangeListener backgroundChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Writes the new value before reapplying so the background is applied from the updated
			// preference; returning true also lets the preference framework store the value
			// itself.
			preference.getEditor().putString("background", (String) newValue).apply();
			Theming.setBackgroundFromPreferences(getActivity(), getActivity().findViewById(R.id.general_layout));
            return true;
        }
	};
    @Override
    public void onResume() {
        super.onResume();
        ((GeneralActivity) getActivity()).hideHeader();
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.settings);
        Theming.setBackgroundFromPreferences(getActivity(), getActivity().findViewById(R.id.general_layout));
        Preference background = findPreference("background");
        background.setOnPreferenceChangeListener(backgroundChangeListener);
		Tracker tracker = Functions.getTracker(getActivity());
		tracker.setScreenName("Настройки");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
