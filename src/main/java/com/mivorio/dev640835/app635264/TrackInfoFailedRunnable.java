package com.mivorio.dev640835.app635264;

import android.widget.Toast;

/**
 * Removes dialog 3 before the toast, so the progress dialog doesn't outlive the failure.
 */
final class TrackInfoFailedRunnable implements Runnable
{
	final Audio163772 owner;

	TrackInfoFailedRunnable(final Audio163772 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Remove the getting track info dialog.
		owner.removeDialog(3);

		// Show a message that we couldn't get the track info.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
