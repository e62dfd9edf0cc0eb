/*
 * Passes resolver results to the activity: a success shows track info for the stored item, while
 * an error may only record the returned page.
 */
package com.mivorio.dev640835.app635264;

final class Audio190975_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio190975 activity;
	final AudioItem item;

	Audio190975_ResolveListener(Audio190975 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 store the page in lastBadHtml; any other code leaves that field
		// unchanged.
		switch (statusCode) {
			// Keep the returned page for these error codes
			case -3: // fall through
			case -1: {
				activity.lastBadHtml = html;
				break;
			}

			default:
				break;
		}
	}
}
