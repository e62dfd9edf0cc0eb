/*
 * Resolve callback: on success it hands the item and the resolved ShoutcastInfo to
 * showTrackInfoDialog; on error it may store the error text on the activity.
 */
package com.mivorio.dev640835.app635264;

final class TrackResolveListener implements MetadataFetchTask.ResolveListener {
	final Audio190982 activity;
	final AudioItem item;

	TrackResolveListener(Audio190982 audio,	AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onResolved(ShoutcastInfo s) {
		activity.showTrackInfoDialog( item, s );
	}

	@Override
	public final void onError(String s, int i) {
		switch( i ) {
			// only these error codes keep the returned content
			case -3:
			case -1:
				// Overwrites any earlier value, so lastBadHtml holds only the most recent matching
				// error.
				activity.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
