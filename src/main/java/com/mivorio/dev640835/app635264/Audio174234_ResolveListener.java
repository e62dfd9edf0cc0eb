/*
 * Carries the result of a ShoutcastResolver request for one AudioItem back to the outer activity:
 * success passes the item and info to Audio174234.showTrackInfo, and an error may store its HTML
 * in lastBadHtml.
 */
package com.mivorio.dev640835.app635264;

final class Audio174234_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio174234 outer;
	final AudioItem item;

	Audio174234_ResolveListener(Audio174234 outer_, AudioItem item_) {
		this.outer = outer_;
		this.item = item_;
	}

	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		Audio174234.showTrackInfo(this.outer, this.item, shoutcastInfo);
	}

	@Override
	public final void onResolveError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
