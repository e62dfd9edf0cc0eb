/*
 * When track info loads, removes dialog 3 and resets the outer object's fields; trackTitle and
 * trackDescription take item.c and item.d, and artist, album and year come from the result, or are
 * empty when it is null. Shoutcast text is emptied before the label is refreshed and dialog 2 is
 * prepared and shown.
 */
package com.mivorio.dev640835.app635264;

final class Audio185059_TrackInfoListener implements TrackInfoListener
{
	final Audio185059 outer;
	final AudioItem item;

	Audio185059_TrackInfoListener(Audio185059 arg1, AudioItem anAudioItem)
	{
		outer = arg1;
		item = anAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result)
	{
		outer.removeDialog(3);
		
		Audio185059.clearTrackInfo(outer);

		outer.trackTitle = item.c;
		
		if (result == null)
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		else
		{
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackYear = result.year;
		}
		outer.trackShoutcast = "";
		
		outer.trackDescription = item.d;
		
		Audio185059.updateTrackInfoLabel(outer);
		
		outer.showingTrackInfo = true;
		
		Audio185059.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
