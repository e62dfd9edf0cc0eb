package com.mivorio.dev640835.app635264;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Looks up the theme a screen runs with.
 */
public final class ThemeHelper {

	private ThemeHelper() {
	}

	/** The theme resource of the activity as the manifest declares it (its own or the application's); 0 when it is not declared. */
	public static int getThemeId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
