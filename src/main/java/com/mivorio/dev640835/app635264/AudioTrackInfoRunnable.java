package com.mivorio.dev640835.app635264;

/**
 * Fallback when tags cannot be read: shows the item title and description with blank tag fields.
 */
final class AudioTrackInfoRunnable implements Runnable {
	final Audio185056 _async_app;
	final AudioItem _async_item;
	
	AudioTrackInfoRunnable(Audio185056 appCallback, AudioItem item) {
		_async_app = appCallback;
		_async_item = item;
	}

	@Override
	public final void run() {
		
		_async_app.removeDialog(3);
		// If we're unable to read the tag details, just put the title, description, album art, etc together
		_async_app._internal_onSetCurrentIndex();
		_async_app._internal_onSetTrackInfoData();
		_async_app.trackInfoTitle = _async_item.title;
		_async_app.trackInfoArtist = "";
		_async_app.trackInfoAlbum = "";
		_async_app.trackInfoYear = "";
		// Cleared so stream details from an earlier item do not appear.
		_async_app.trackInfoShoutcast = "";
		_async_app.trackInfoDescription = _async_item.description;
		_async_app._internal_onGetTrackInfoImageFinder();
		_async_app.showingTrackInfo = true;
		_async_app.showDialog(2);
		
	}

}
