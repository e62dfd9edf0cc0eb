/*
 * Closes dialog 3 and shows a long toast saying track information could not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio185069 audio;
	
	TrackInfoErrorRunnable(Audio185069 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
