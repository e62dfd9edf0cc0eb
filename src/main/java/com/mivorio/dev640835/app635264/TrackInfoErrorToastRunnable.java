/*
 * Removes dialog 3 from the Audio191053 instance, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable {
	
	private final Audio191053 outer;
	
	TrackInfoErrorToastRunnable( final Audio191053 outer ) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
