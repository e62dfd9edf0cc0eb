/*
 * Runnable that removes dialog 3 from the given activity and shows a toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio190982 activity;

	TrackInfoErrorTask(Audio190982 audio) {
		super();
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
