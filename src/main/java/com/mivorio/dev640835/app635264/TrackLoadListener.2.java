/*
 * Relays a ShoutcastResolver outcome for one AudioItem to Audio191053: a resolved result goes to
 * showTrackInfo, while response codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev640835.app635264;

final class TrackLoadListener implements ShoutcastResolver.ResolveListener {
	
	private final AudioItem item;
	private final Audio191053 outer;
	
	TrackLoadListener( final Audio191053 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResolved( final ShoutcastInfo result ) {
		outer.showTrackInfo( item, result );
	}
	
	@Override
	public final void onError( final String html, final int responseCode ) {
		switch ( responseCode ) {
			case -3 :
			case -1 :
				outer.lastBadHtml = html;
				break;
			// Every other response code is ignored.
			default :
				break;
		}
	}
}
