/*
 * Fills the track info fields of Audio185056 for one AudioItem when track info arrives, then shows
 * dialog 2 after removing dialog 3. Title and description come from the item; artist, album and
 * year come from the TrackInfo, or are empty when it is null, and the shoutcast text is always
 * cleared.
 */
package com.mivorio.dev640835.app635264;

final class AudioTrackInfoCallback implements TrackInfoListener {

	final Audio185056 _async_app;
	final AudioItem _async_item;
	
	AudioTrackInfoCallback(Audio185056 appCallback, AudioItem item) {
		_async_app = appCallback;
		_async_item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		_async_app.removeDialog(3);
		_async_app._internal_onSetCurrentIndex();
		_async_app.trackInfoTitle = _async_item.title;
		if (trackInfo != null) {
			_async_app.trackInfoArtist = trackInfo.artist;
			_async_app.trackInfoAlbum = trackInfo.album;
			_async_app.trackInfoYear = trackInfo.year;
		}
		else {
			_async_app.trackInfoArtist = "";
			_async_app.trackInfoAlbum = "";
			_async_app.trackInfoYear = "";
		}
		_async_app.trackInfoShoutcast = "";
		_async_app.trackInfoDescription = _async_item.description;
		_async_app._internal_onGetTrackInfoImageFinder();
		_async_app.showingTrackInfo = true;
		_async_app._internal_onSetTrackInfoData();
		_async_app.showDialog(2);
		
	}

}
