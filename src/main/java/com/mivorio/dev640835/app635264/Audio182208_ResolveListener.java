/*
 * Receives a metadata lookup result for one audio item. Success passes the item and its
 * ShoutcastInfo to Audio182208.showTrackInfo, and some failures store the returned html.
 */
package com.mivorio.dev640835.app635264;

final class Audio182208_ResolveListener implements MetadataFetchTask.ResolveListener {
	final Audio182208 this$0;
	/**
	 * The item the lookup was started for; it travels with the result.
	 */
	final AudioItem val$audioItem;

	Audio182208_ResolveListener(Audio182208 audio182208, AudioItem audioItem) {
		this.this$0 = audio182208;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		Audio182208.showTrackInfo(this.this$0, this.val$audioItem, info);
	}

	@Override
	public final void onResolveFailed(String html, int errorCode) {
		// Only these two codes store the returned html. Other failure codes are ignored.
		switch (errorCode) {
			case -1:
			case -3:
				this.this$0.lastBadHtml = html;
				break;
		}
	}
}
