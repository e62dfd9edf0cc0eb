package com.mivorio.dev640835.app635264;

final class Audio201057_TrackInfoRunnable
  implements Runnable
{
  final Audio201057 audio;
  final AudioItem item;

  Audio201057_TrackInfoRunnable(Audio201057 paramAudio201057, AudioItem paramAudioItem)
  {
    audio = paramAudio201057;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as Audio201057_TrackInfoListener does for a null TrackInfo. The info strings are
    // emptied so nothing from an earlier item remains.
    audio.removeDialog(3);
    Audio201057.access$5000(audio);
    Audio201057.access$5200(audio);
    audio.infoItemTitle = item.title;
    audio.infoArtist = "";
    audio.infoTitle = "";
    audio.infoAlbum = "";
    audio.infoDetails = "";
    audio.infoItemUrl = item.url;
    Audio201057.access$4800(audio);
    audio.hasTrackInfo = true;
    audio.showDialog(2);
  }
}
