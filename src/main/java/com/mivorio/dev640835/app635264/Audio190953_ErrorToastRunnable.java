/*
 * Closes the Audio190953 activity's dialog 3, then shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio190953_ErrorToastRunnable implements Runnable {
	final Audio190953 audio;
	
	Audio190953_ErrorToastRunnable(Audio190953 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
