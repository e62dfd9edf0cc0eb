/*
 * Passes the outcome of a Shoutcast resolve for one item to Audio185066: shows the resolved track
 * info, and keeps the error message as lastFailedHtml only for reasons -3 and -1.
 */
package com.mivorio.dev640835.app635264;

final class Audio185066_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio185066 audio;
	final AudioItem item;
	Audio185066_ResolveListener(Audio185066 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResolved(ShoutcastInfo info) {
		audio.showTrackInfoForShoutcast(item, info);
	}
	@Override
	public final void onError(String errorMessage, int errorReason) {
		switch (errorReason) {
		case -3:
		case -1:
			audio.lastFailedHtml = errorMessage;
			break;
		default:
			break;
		}
	}
}
