/*
 * Shows a preference screen inside a support Fragment by driving a PreferenceManager through
 * reflection. onCreate builds the manager, and addPreferencesFromResource inflates a screen and
 * sets it on the manager. onCreateView creates the ListView, and bindPreferences attaches the
 * screen to the list once both exist. bindPreferences is called from both paths, so either order
 * of those calls ends with a bound list.
 */
package com.renlano.words;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library fragment that shows a preference screen, the way the platform's
 * PreferenceFragment does; the values are kept in the default shared preferences. The platform
 * keeps the needed PreferenceManager members hidden, so they are reached by reflection.
 */
public class PreferenceCompatFragment extends Fragment {
    private PreferenceManager preferenceManager;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // Any reflection failure here ends the fragment's creation with a RuntimeException, so
            // a created fragment always has a manager.
            preferenceManager = constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        // Keeps the platform's light preference texts readable on a light background.
        list.setBackgroundColor(0x99000000);
        bindPreferences();
        return list;
    }

    public void addPreferencesFromResource(int resId) {
        // Inflates into the manager's current screen, which is null before the first call, and
        // then makes the result the manager's screen so that findPreference can reach its entries.
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class}, getActivity(), resId, getPreferenceScreen());
        invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    private PreferenceScreen getPreferenceScreen() {
        // An empty type array selects the no-argument getter; it returns null until a screen has
        // been set.
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        // The list is null until onCreateView runs, and the screen is null until
        // addPreferencesFromResource runs; binding waits until both exist.
        if (list != null && screen != null) {
            screen.bind(list);
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod finds members of any visibility, but only those declared on
            // PreferenceManager itself. A missing method or a failing call becomes a
            // RuntimeException.
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
