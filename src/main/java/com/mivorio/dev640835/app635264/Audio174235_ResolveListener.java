/*
 * Receives ShoutcastResolver results for one AudioItem. A resolved ShoutcastInfo goes to
 * showTrackInfo together with that item, while errors only record their text.
 */
package com.mivorio.dev640835.app635264;

final class Audio174235_ResolveListener implements ShoutcastResolver.ResolveListener {

	final Audio174235 audio;
	final AudioItem item;
	
	Audio174235_ResolveListener(Audio174235 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String error, int messageId) {
		// Only codes -3 and -1 store the error text in lastBadHtml; any other code is dropped with
		// no effect.
		switch (messageId) {
			case -3:
			case -1:
				audio.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
}
