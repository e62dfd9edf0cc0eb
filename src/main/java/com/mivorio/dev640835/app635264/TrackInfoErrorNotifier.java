package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	
	final Audio174236 audio;
	
	TrackInfoErrorNotifier(Audio174236 audio) {
		super();
		this.audio = audio;
	}
	
	/** Closes the progress dialog and tells the user that the track info could not be retrieved. */
	@Override
	public final void run() {
		
		// Only dialog 3 is removed; the spinner and the request state are left as they are.
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
