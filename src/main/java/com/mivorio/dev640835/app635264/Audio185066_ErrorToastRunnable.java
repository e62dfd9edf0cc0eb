/*
 * Runnable that closes dialog 3 on the held activity, then shows a long toast that track info
 * could not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185066_ErrorToastRunnable implements Runnable {
	final Audio185066 audio;

	Audio185066_ErrorToastRunnable(Audio185066 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
