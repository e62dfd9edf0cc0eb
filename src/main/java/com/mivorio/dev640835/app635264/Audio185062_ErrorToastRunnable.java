/*
 * Removes dialog 3 from Audio185062 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185062_ErrorToastRunnable implements Runnable {

	Audio185062_ErrorToastRunnable(Audio185062 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio185062 audio;
}
