/*
 * Passes a ShoutcastResolver result back to the Audio174876 it was created for: a resolved result
 * goes with the stored item to Audio174876.access$3000, and errors of type -3 or -1 overwrite its
 * statusMessage.
 */
package com.mivorio.dev640835.app635264;

final class Audio174876_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio174876 this$0;
	final AudioItem val$item;

	Audio174876_ResolveListener(final Audio174876 audio174876, final AudioItem audioItem) {
		this.this$0 = audio174876;
		this.val$item = audioItem;
	}

	@Override
	public void onResolved(final ShoutcastInfo result) {
		Audio174876.access$3000(this.this$0, this.val$item, result);
	}

	@Override
	public void onError(final String message, final int messageType) {
		// Only message types -3 and -1 are kept as the status message
		switch (messageType) {
		case -3: /* fall through */
		case -1: {
			this.this$0.statusMessage = message;
		}
		break;
		default: {
		}
		}
	}
}
