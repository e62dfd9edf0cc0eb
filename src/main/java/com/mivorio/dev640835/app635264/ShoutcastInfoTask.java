package com.mivorio.dev640835.app635264;

/**
 * Reads the status page of a live stream, given as its URL, with ShoutcastResolver.
 */
final class ShoutcastInfoTask extends TrackInfoTask {

	private final ShoutcastResolver.ResolveListener listener;
	private String url;

	ShoutcastInfoTask(ShoutcastResolver.ResolveListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		url = (String) params[0];
		return ShoutcastResolver.resolve(url);
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof ShoutcastInfo) {
			listener.onResolved((ShoutcastInfo) result);
		} else {
			listener.onResolved(null);
			listener.onError(url, ((Integer) result).intValue());
		}
	}
}
