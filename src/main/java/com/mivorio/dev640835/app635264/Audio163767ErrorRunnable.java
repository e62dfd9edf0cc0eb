/*
 * Runnable that removes dialog 3 from the Audio163767 context and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

/* package */ final class Audio163767ErrorRunnable implements Runnable {

	final Audio163767 audio;
	
	/* package */ Audio163767ErrorRunnable(Audio163767 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
