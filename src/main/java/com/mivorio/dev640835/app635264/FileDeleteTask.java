package com.mivorio.dev640835.app635264;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onComplete(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(final Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		callback.onComplete(result);
	}
}
