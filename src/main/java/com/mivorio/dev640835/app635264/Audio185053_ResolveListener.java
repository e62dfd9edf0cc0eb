/*
 * Routes a ShoutcastResolver result for one AudioItem back to its Audio185053 owner, passing the
 * item along with the resolved info.
 */
package com.mivorio.dev640835.app635264;

final class Audio185053_ResolveListener implements ShoutcastResolver.ResolveListener {
	final com.mivorio.dev640835.app635264.Audio185053 this$0;
	final AudioItem item;

	Audio185053_ResolveListener(Audio185053 _this, AudioItem audioitem) {
		this$0 = _this;
		this.item = audioitem;
	}

	@Override
	public final void onResolved(ShoutcastInfo shoutcastinfo) {
		com.mivorio.dev640835.app635264.Audio185053.access$3000(this$0, item, shoutcastinfo);
	}

	@Override
	public final void onError(String status, int status_code) {
		// Only codes -3 and -1 keep the status text in lastBadHtml; any other error code is
		// dropped without a trace.
		switch (status_code) {
			case -3:
			case -1:
				this$0.lastBadHtml = status;
				break;
			default:
				break;
		}
	}
}
