/*
 * Runnable that shows track info for one AudioItem with no metadata lookup. It removes dialog 3,
 * clears the artist, album, year and Shoutcast fields and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio190951_TrackInfoRunnable
  implements Runnable
{
  final Audio190951 audio;
  final AudioItem item;

  Audio190951_TrackInfoRunnable(Audio190951 paramAudio190951, AudioItem paramAudioItem)
  {
    this.audio = paramAudio190951;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio190951.access$5000(this.audio);
    // Unlike the TrackInfo listener, access$5200 runs here before the fields are set and before
    // showingTrackInfo becomes true.
    Audio190951.access$5200(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio190951.access$4800(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
