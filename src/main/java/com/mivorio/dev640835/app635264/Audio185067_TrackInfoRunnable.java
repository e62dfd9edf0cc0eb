/*
 * Fills Audio185067's info fields with no lookup result: title and description come from the item,
 * and every other field is blank. It then sets trackInfoReady and shows dialog 2, calling
 * access$5200 before filling the fields.
 */
package com.mivorio.dev640835.app635264;

final class Audio185067_TrackInfoRunnable
    implements Runnable
{

    final Audio185067 outer;
    final AudioItem item;

    Audio185067_TrackInfoRunnable(Audio185067 audio185067, AudioItem audioitem)
    {
        outer = audio185067;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio185067.access$5000(outer);
        Audio185067.access$5200(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio185067.access$4800(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
