/*
 * Metadata fetch callback for one audio item: on success it passes the item and the result to the
 * owner's showTrackInfo, and on errors -1 and -3 it keeps the page text on the owner.
 */
package com.mivorio.dev640835.app635264;

final class Audio185064_ResolveListener implements MetadataFetchTask.ResolveListener {
	private final Audio185064 owner;
	private final AudioItem item;
	
	Audio185064_ResolveListener(Audio185064 audio,
			AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo info) 
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errCode) {
		// keep the page text for these error codes
		switch (errCode) {
		case -3:
		case -1:
			owner.lastFailedHtml = html;
			break;
		// Any other error code leaves lastFailedHtml as it was.
		default:
			break;
		}
	}
}
