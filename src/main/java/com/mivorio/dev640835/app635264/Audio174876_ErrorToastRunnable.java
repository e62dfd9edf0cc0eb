/*
 * Removes the owner's managed dialog 3, then shows a long toast, with the owner as its context,
 * saying the track info could not be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio174876_ErrorToastRunnable implements Runnable {
	final Audio174876 this$0;

	Audio174876_ErrorToastRunnable(final Audio174876 audio174876) {
		this.this$0 = audio174876;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
