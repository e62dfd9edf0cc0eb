/*
 * Closes dialog 3 on the given activity, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio190975_ErrorToastRunnable implements Runnable {
	final Audio190975 activity;

	Audio190975_ErrorToastRunnable(Audio190975 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
