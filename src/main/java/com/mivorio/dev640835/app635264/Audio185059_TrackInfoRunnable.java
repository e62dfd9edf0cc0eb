/*
 * Shows track info without a lookup: it removes dialog 3, resets and prepares the dialog, takes
 * trackTitle and trackDescription from item.c and item.d, empties the other fields, refreshes the
 * label and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio185059_TrackInfoRunnable implements Runnable
{
	final Audio185059 outer;
	final AudioItem item;

	Audio185059_TrackInfoRunnable(Audio185059 arg1, AudioItem anAudioItem)
	{
		outer = arg1;
		item = anAudioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Audio185059.clearTrackInfo(outer);
		
		Audio185059.prepareTrackInfoDialog(outer);

		outer.trackTitle = item.c;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.d;
		
		Audio185059.updateTrackInfoLabel(outer);
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
