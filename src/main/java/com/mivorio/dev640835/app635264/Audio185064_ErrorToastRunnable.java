/*
 * Runnable that dismisses the owner's loading dialog, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185064_ErrorToastRunnable implements Runnable {
	private final Audio185064 owner;
	
	Audio185064_ErrorToastRunnable(Audio185064 audio) {
		owner = audio;
	};
	

	@Override
	public final void run()
	{
		// 3: loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
