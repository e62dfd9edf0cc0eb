/*
 * Callback that receives track info for one AudioItem. It closes dialog 3, copies the item's title
 * and URL and the track's artist, title and album onto the Audio201057, sets hasTrackInfo and
 * opens dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio201057_TrackInfoListener
  implements TrackInfoListener
{
  final Audio201057 audio;
  final AudioItem item;

  Audio201057_TrackInfoListener(Audio201057 paramAudio201057, AudioItem paramAudioItem)
  {
    audio = paramAudio201057;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    Audio201057.access$5000(audio);
    audio.infoItemTitle = item.title;
    // A null TrackInfo empties the three fields, so no values from an earlier item are shown.
    if (paramTrackInfo != null)
    {
      audio.infoArtist = paramTrackInfo.artist;
      audio.infoTitle = paramTrackInfo.title;
      audio.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoTitle = "";
      audio.infoAlbum = "";
    }
    audio.infoDetails = "";
    audio.infoItemUrl = item.url;
    Audio201057.access$4800(audio);
    audio.hasTrackInfo = true;
    Audio201057.access$5200(audio);
    audio.showDialog(2);
  }
}
