/*
 * Closes dialog 3 on the given activity, then shows a long toast telling the user the track info
 * could not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185059_ErrorToastRunnable implements Runnable
{
	final Audio185059 outer;

	Audio185059_ErrorToastRunnable(Audio185059 arg1)
	{
		outer = arg1;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 before showing the failure toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
