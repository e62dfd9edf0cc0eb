/*
 * Connects metadata-fetch callbacks to one audio item: resolved stream info is shown for that
 * item, and the HTML from error codes -1 or -3 is stored on the owning audio object.
 */
package com.mivorio.dev640835.app635264;

final class Audio167557_ResolveListener implements MetadataFetchTask.ResolveListener {
	final Audio167557 audio;
    final AudioItem aItem;

	Audio167557_ResolveListener(final Audio167557 src, final AudioItem item) {
		audio = src;
		aItem = item;
	}

    @Override
	public final void onError(final String html, final int errCode) {
		switch(errCode) {
		case -1:
		case -3:
			audio.lastBadHtml = html;
		default: break;
		}
	}

    @Override
	public final void onResolved(final ShoutcastInfo t) {
		audio.showTrackInfo(aItem, t);
	}
}
