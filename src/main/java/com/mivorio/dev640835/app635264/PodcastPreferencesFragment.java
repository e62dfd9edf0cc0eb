package com.mivorio.dev640835.app635264;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference	playModePreference;

	/**
	 * Must run after super.onCreate; a null a_4 means the manager is not ready, so this throws
	 * instead of continuing.
	 */
	@Override
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// Inflate the preference screen and swap it in, requesting a bind when it changed
		PreferenceScreen screen = this.a_4.a(d_3, this.a_4.b);
		android.support.v7.preference.c preferenceManager = this.a_4;
		boolean changed;
		// The previous screen gets l() before it is replaced. Setting the same screen again counts
		// as unchanged and triggers nothing.
		if (screen != preferenceManager.b) {
			if (preferenceManager.b != null) {
				preferenceManager.b.l();
			}
			preferenceManager.b = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			// At most one pending message 1 is queued, however often this runs.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// The lookup needs the screen set above. onResume uses this field, so a() must run first.
		playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistered on pause and registered on resume, so changes are only handled while
		// visible.
		SharedPreferences shared = android.support.v7.preference.c.a(getActivity());
		if (shared != null) {
			shared.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Show the selected play mode entry
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences shared = android.support.v7.preference.c.a(getActivity());
		if (shared != null) {
			shared.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null or non-list preference fails instanceof and is ignored.
		Preference pref = a(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference)pref;
			pref.a(listPref.f());
		}
	}
}
