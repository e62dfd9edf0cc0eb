/*
 * Metadata fetch callback for one AudioItem. On success it passes the item and resolved stream
 * info to the audio screen's getAudioBufferProvider.
 */
package com.mivorio.dev640835.app635264;

/* package */ final class Audio163767ResolveListener implements MetadataFetchTask.ResolveListener {

	final Audio163767 audio;
	final AudioItem item;
	
	Audio163767ResolveListener(Audio163767 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override	
    public void onResolved(ShoutcastInfo streamInfo) {
		audio.getAudioBufferProvider(item, streamInfo);
    }

	@Override
	public void onError(String html, int error) {
		// Only error codes -1 and -3 keep the returned HTML in lastBadHtml. Every other code is
		// ignored.
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
