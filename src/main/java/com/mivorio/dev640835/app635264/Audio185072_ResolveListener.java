/*
 * Passes resolver callbacks to the owner. A resolved ShoutcastInfo goes with the stored item to
 * showTrackInfo, while an error only stores its message in trackInfoMessage for codes -3 and -1;
 * other codes are ignored.
 */
package com.mivorio.dev640835.app635264;

final class Audio185072_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio185072 owner;
	final AudioItem item;

	Audio185072_ResolveListener(final Audio185072 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onResolved(final ShoutcastInfo shoutcastInfo) {
		this.owner.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(final String message, final int n) {
		switch (n) {
		case -3:
		case -1: {
			this.owner.trackInfoMessage = message;
			break;
		}
		default:
			break;
		}
	}
}
