/*
 * Closes dialog 3 on the given Audio185053 activity, then shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185053_ErrorToastRunnable implements Runnable {
	final com.mivorio.dev640835.app635264.Audio185053 this$0;

	Audio185053_ErrorToastRunnable(Audio185053 _this) {
		this.this$0 = _this;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
