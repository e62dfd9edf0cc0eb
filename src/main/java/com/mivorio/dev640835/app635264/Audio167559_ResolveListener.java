package com.mivorio.dev640835.app635264;

/** listener for resolving the link of an audio item */
final class Audio167559_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio167559 owner;
	final AudioItem item;
	Audio167559_ResolveListener(Audio167559 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    /**
     * Is called when resolution is completed
     * @param link resolved link
     */
	@Override
	public final void onResolved(ShoutcastInfo link) {
		// Hands the resolved link back to the owner together with the item it was requested for.
		Audio167559.access$3000(owner, item, link);
	}
	/**
	 * Is called when an error occurs
	 * @param htmlContent html content
	 * @param reason reason for error
	 */
	@Override
	public final void onError(String htmlContent, int reason) {
		// Only reasons -3 and -1 keep the HTML, replacing any earlier value. All other reasons are
		// ignored.
		switch (reason) {
			case -3:
			case -1:
				// store the html content of the failed resolution
				owner.lastBadHtml = htmlContent;
				break;
			default:
				break;
		}
	}
}
