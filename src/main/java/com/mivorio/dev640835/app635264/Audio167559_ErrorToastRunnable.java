package com.mivorio.dev640835.app635264;

import android.widget.Toast;

/** clean up dialog and show a toast */
final class Audio167559_ErrorToastRunnable implements Runnable {
	final Audio167559 owner;
	/**
	 * Needs only the owner, because it just closes dialog 3 and shows a long toast.
	 */
	Audio167559_ErrorToastRunnable(Audio167559 owner) {
		this.owner = owner;
	}
	/**
	 * Called when the track info could not be retrieved
	 */
	@Override
	public final void run() {
		// remove the dialog
		owner.removeDialog(3);
		// show error message
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
