package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * One-time start-up work of the application.
 */
public final class AppInitializer {

	private AppInitializer() {
	}

	/** Writes the default values of the settings screen into the shared preferences. */
	public static void init(Context context) {
		PreferenceManager.setDefaultValues(context, R.xml.podcast_preferences, false);
	}
}
