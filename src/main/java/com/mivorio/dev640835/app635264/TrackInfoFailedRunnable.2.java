package com.mivorio.dev640835.app635264;

import android.widget.Toast;

/**
 * A Runnable to show the unable to get Track Info toast from
 * within the UI thread.<br>
 */
final class TrackInfoFailedRunnable implements Runnable {
	private final Audio190968 owner;

	TrackInfoFailedRunnable(Audio190968 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// dialog 3: loading track info
		owner.removeDialog(3);
		// This must run on the UI thread, since both the dialog call and the Toast need it.
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
