/*
 * Closes the outer activity's dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio174234_ErrorToastRunnable implements Runnable {
	final Audio174234 outer;
	
	Audio174234_ErrorToastRunnable(Audio174234 outer_) {
		this.outer = outer_;
	}

	@Override
	public final void run() {
		// Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
