package com.mivorio.dev640835.app635264;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference	playModePreference;

	/**
	 * Must run after super.onCreate; a null preference manager means it is not ready, so this
	 * throws instead of continuing.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		if (getPreferenceManager() == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// Inflate the preference screen and swap it in; setting the same screen again counts as
		// unchanged and triggers nothing.
		PreferenceScreen screen = getPreferenceManager().inflateFromResource(getContext(), R.xml.podcast_preferences, getPreferenceScreen());
		setPreferenceScreen(screen);

		// The lookup needs the screen set above. onResume uses this field, so this must run first.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistered on pause and registered on resume, so changes are only handled while
		// visible.
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (shared != null) {
			shared.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Show the selected play mode entry
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (shared != null) {
			shared.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null or non-list preference fails instanceof and is ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference)pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
