/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * Audio185056 instance as its context.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio185056 _async_app;
	
	AudioTrackInfoErrorRunnable(Audio185056 appCallback) {
		_async_app = appCallback;
	}

	@Override
	public final void run() {
		_async_app.removeDialog(3);
		Toast.makeText(_async_app, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
