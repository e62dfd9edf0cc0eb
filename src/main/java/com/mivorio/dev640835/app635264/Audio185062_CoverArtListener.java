/*
 * Receives the result of a cover-art task for one AudioItem and hands Shoutcast info back to
 * Audio185062 together with that item. On an error, it records the message on the activity only
 * for status codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev640835.app635264;

final class Audio185062_CoverArtListener implements CoverArtTask.ResultListener {

	Audio185062_CoverArtListener(Audio185062 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {

		Audio185062.access$3000(audio, item, shoutcastInfo);
	}

	@Override
	public final void onError(String errorMessage, int statusCode) {

		switch (statusCode) {
			case -3:
			case -1:
				audio.errorMessage = errorMessage;
				break;
			default:
				break;
		}
	}

	final Audio185062 audio;
	final AudioItem item;
}
