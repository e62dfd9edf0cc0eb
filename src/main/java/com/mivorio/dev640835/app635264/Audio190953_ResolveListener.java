/*
 * Relays a Shoutcast resolve for one AudioItem to its Audio190953: success shows the track info;
 * error codes -1 and -3 store the message in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev640835.app635264;

final class Audio190953_ResolveListener implements ShoutcastResolver.ResolveListener {
	final Audio190953 audio;
	final AudioItem item;
	
	Audio190953_ResolveListener(Audio190953 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String msg, int code) {
		switch (code) {
		case -1: 		
		case -3: 
			audio.lastBadHtml = msg;
			break;
		}
	}
}
