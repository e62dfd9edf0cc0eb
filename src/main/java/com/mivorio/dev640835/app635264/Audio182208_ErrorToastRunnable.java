/*
 * Closes dialog 3 on the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio182208_ErrorToastRunnable implements Runnable {
	/**
	 * The activity whose dialog is closed; it is also the toast's context.
	 */
	final Audio182208 this$0;

	Audio182208_ErrorToastRunnable(Audio182208 audio182208) {
		this.this$0 = audio182208;
	}

	@Override
	public final void run() {
		// Dismisses the pending dialog before reporting the failure.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
