/*
 * Removes dialog 3 from the Audio185054 instance, then shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185054_ErrorToastRunnable implements Runnable {
	final Audio185054 outer;
	Audio185054_ErrorToastRunnable(Audio185054 audio180543) {
		outer = audio180543;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
