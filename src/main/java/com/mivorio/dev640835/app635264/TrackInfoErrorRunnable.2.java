/*
 * Removes dialog 3 from the Audio201060 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio201060 audio;

	TrackInfoErrorRunnable(Audio201060 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
