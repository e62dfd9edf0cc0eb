package com.mivorio.dev640835.app635264;

/**
 * Passes the cover-art task results for one item back to audio.
 */
final class CoverArtListener implements CoverArtTask.ResultListener {
	
	final Audio174236 audio;
	final AudioItem item;
	
	CoverArtListener(Audio174236 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	
	/** Swap in the cover art and other information */
	@Override
    public final void onResult(ShoutcastInfo info) {
		audio.setupShoutcastInfo(item, info);
    }

	
	/** There was a connection problem or error */
    @Override
    public final void onError(String message, int response) {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        switch (response) {
            case -3:
           	case -1: {
           		// Remember the message for these error codes.
                audio.lastBadHtml = message;
           	}
           	break;
            default:
            	break;
        }
    }
}
