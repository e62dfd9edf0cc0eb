/*
 * Passes a resolved stream's info to Audio185069.showTrackInfo for the item. On error, codes -3
 * and -1 keep the returned HTML in lastBadHtml, and all other codes are ignored.
 */
package com.mivorio.dev640835.app635264;

// Callback for resolving a stream's track information
final class TrackLoadListener implements ShoutcastResolver.ResolveListener {
	final Audio185069 audio;
	final AudioItem item;
	
	TrackLoadListener(Audio185069 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo info) {
		Audio185069.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(final String badHtml, final int error) {
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}    		
}
