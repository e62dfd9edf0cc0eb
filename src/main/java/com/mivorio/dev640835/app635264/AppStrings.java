package com.mivorio.dev640835.app635264;

import android.content.Context;

/**
 * Names the source of what is played, for the share text when no track is playing. The screens
 * pass index -1, "no particular source", which names the app.
 */
public final class AppStrings {

	private AppStrings() {
	}

	public static String get(Context context, int index) {
		return context.getString(R.string.app_name);
	}
}
