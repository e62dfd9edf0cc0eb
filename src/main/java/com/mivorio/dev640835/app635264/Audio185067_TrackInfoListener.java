/*
 * Callback for a TrackInfo result on the given AudioItem that fills Audio185067's info fields and
 * switches dialogs. Title and description come from the item. Artist, album and year come from the
 * result, or are blank when it is null, and comment is always blank. It then sets trackInfoReady
 * and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio185067_TrackInfoListener
    implements TrackInfoListener
{

    final Audio185067 outer;
    final AudioItem item;

    Audio185067_TrackInfoListener(Audio185067 audio185067, AudioItem audioitem)
    {
        outer = audio185067;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio185067.access$5000(outer);
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio185067.access$4800(outer);
        // Unlike Audio185067_TrackInfoRunnable, access$5200 runs here after the fields are filled
        // and the flag is set.
        outer.trackInfoReady = true;
        Audio185067.access$5200(outer);
        outer.showDialog(2);
    }
}
