/*
 * Forwards a resolved MetadataResult for its AudioItem to showTrackInfo on the Audio201060. On
 * error, only codes -1 and -3 keep the error string in lastBadHtml; every other code is ignored.
 */
package com.mivorio.dev640835.app635264;

final class TrackMetadataListener implements MetadataResolver.Callback {
	final Audio201060 audio;
	final AudioItem item;

	TrackMetadataListener(Audio201060 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(MetadataResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int code) {
		switch (code) {
		case -1:
			audio.lastBadHtml = result;
			break;
		case -3:
			audio.lastBadHtml = result;
			break;
		default:
			break;
		}
	}
}
