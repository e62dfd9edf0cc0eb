/*
 * Passes ShoutcastResolver results for one AudioItem back to Audio185056: resolved info goes with
 * the item to _internal_onFoundShoutcastInfo, error codes -3 and -1 store the description in
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev640835.app635264;

final class AudioLookupCallback implements ShoutcastResolver.ResolveListener {

	final Audio185056 _async_app;
	final AudioItem _async_item;
	
	AudioLookupCallback(Audio185056 appCallback, AudioItem item) {
		_async_app = appCallback;
		_async_item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		_async_app._internal_onFoundShoutcastInfo(_async_item, shoutcastInfo);
	}

	@Override
	public final void onError(String description, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			_async_app.lastBadHtml = description;
			break;
		default:
			break;
		}
	}

}
