/*
 * Passes a fetched ShoutcastInfo result for one item to Audio185054.showTrackInfo. On error codes
 * -3 or -1 it stores the response code string in the outer object's lastBadHtml, and it ignores
 * all other codes.
 */
package com.mivorio.dev640835.app635264;

final class Audio185054_ResolveListener implements MetadataFetchTask.ResolveListener {
	final Audio185054 outer;
	final AudioItem item;
	Audio185054_ResolveListener(Audio185054 audio180543, AudioItem audioItem) {
		outer = audio180543;
		item = audioItem;
	}
	@Override
	public final void onResult(ShoutcastInfo result) {
		Audio185054.showTrackInfo(outer, item, result);
	}
	@Override
	public final void onError(String responseCode, int error) {
		switch (error) {
			case -3:
			case -1:
				outer.lastBadHtml = responseCode;
				break;
			default:
				break;
		}
	}
}
