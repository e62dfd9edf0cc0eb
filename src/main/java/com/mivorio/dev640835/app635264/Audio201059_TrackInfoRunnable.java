/*
 * Runnable that shows dialog 2 for an item when no TrackInfo is available. It sets the same field
 * values as Audio201059_TrackInfoListener does for a null trackinfo.
 */
package com.mivorio.dev640835.app635264;

final class Audio201059_TrackInfoRunnable implements Runnable
{


        final Audio201059 outer;

    final AudioItem item;

    Audio201059_TrackInfoRunnable(Audio201059 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows the item's title and path with empty artist, album, genre and label.
        outer.removeDialog(3);
        Audio201059.endTrackInfoRequest(outer);
        Audio201059.prepareTrackInfoDialog(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.label = "";
        outer.filePath = item.filePath;
        Audio201059.updateTrackInfoFields(outer);
        // This is set after the fields are copied into the view by updateTrackInfoFields, and
        // before dialog 2 is shown.
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
