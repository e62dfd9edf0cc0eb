/*
 * Closes dialog 3 on the given Audio167557 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio167557_ErrorToastRunnable implements Runnable {
	final Audio167557 audio;

	Audio167557_ErrorToastRunnable(final Audio167557 src) {
		audio = src;
	}

    @Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
