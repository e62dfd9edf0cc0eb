/*
 * Callback run when track info for one audio item arrives. It closes dialog 3 and ends the pending
 * request, then copies the item's title and path plus the info's artist, album and genre into the
 * Audio201059 instance before showing dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio201059_TrackInfoListener implements TrackInfoListener
{


        final Audio201059 outer;

    final AudioItem item;

    Audio201059_TrackInfoListener(Audio201059 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio201059.endTrackInfoRequest(outer);
        outer.title = item.title;
        if(trackinfo != null)
        {
            outer.artist = trackinfo.artist;
            outer.album = trackinfo.album;
            outer.genre = trackinfo.genre;
        } else
        {
            // Blanked when no info came back, so values left from an earlier track do not show.
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.label = "";
        outer.filePath = item.filePath;
        Audio201059.updateTrackInfoFields(outer);
        outer.trackInfoLoaded = true;
        Audio201059.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
