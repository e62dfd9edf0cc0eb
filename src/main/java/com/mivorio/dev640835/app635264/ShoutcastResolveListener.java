package com.mivorio.dev640835.app635264;

/**
 * ShoutcastResolveListener receives the resolved stream info
 * for an AudioItem, or the error that occurred while resolving it.<br>
 */
final class ShoutcastResolveListener implements MetadataFetchTask.ResolveListener {

	/** Reference to the AudioItem that is pending to be played */
	private final AudioItem item;
	private final Audio190968 owner;

	ShoutcastResolveListener(Audio190968 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onInfoResolved(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onResolveError(String url, int statusCode) {
		// Only codes -3 and -1 record the URL in lastBadHtml; any other code is ignored.
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
