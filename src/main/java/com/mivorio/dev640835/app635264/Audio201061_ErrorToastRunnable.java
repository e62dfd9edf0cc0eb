/*
 * Dismisses dialog 3 on the given Audio201061 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio201061_ErrorToastRunnable implements Runnable {
	final Audio201061 audio;

	Audio201061_ErrorToastRunnable(Audio201061 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

};
