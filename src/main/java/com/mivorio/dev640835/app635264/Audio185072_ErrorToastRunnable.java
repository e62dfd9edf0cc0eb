/*
 * Dismisses the owner's dialog with id 3, then shows a toast with the unable_to_get_track_info
 * string, all in a single run call.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185072_ErrorToastRunnable implements Runnable {
	final Audio185072 owner;

	Audio185072_ErrorToastRunnable(final Audio185072 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
