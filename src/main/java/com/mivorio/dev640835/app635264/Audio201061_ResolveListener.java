/*
 * Passes ShoutcastResolver callbacks for one item to Audio201061: a resolved ShoutcastInfo goes to
 * showTrackInfo, and status codes -3 and -1 store the raw input in lastBadHtml, while other codes
 * are ignored.
 */
package com.mivorio.dev640835.app635264;

final class Audio201061_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio201061 audio;
	final AudioItem item;

	Audio201061_ResolveListener(Audio201061 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo info) {
		// Show the info
		Audio201061.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onStatus(final String preParsedInput, final int lastNonSpaceChar) {
		switch (lastNonSpaceChar) {
		case -3:
		case -1:
			audio.lastBadHtml = preParsedInput;
		}
	}


};
