/*
 * Handles a TrackInfo lookup for one AudioItem. It removes dialog 3, fills the track-info fields
 * of Audio190951 and then shows dialog 2, with the title and description always taken from the
 * item.
 */
package com.mivorio.dev640835.app635264;

final class Audio190951_TrackInfoListener
  implements TrackInfoListener
{
  final Audio190951 audio;
  final AudioItem item;

  Audio190951_TrackInfoListener(Audio190951 paramAudio190951, AudioItem paramAudioItem)
  {
    this.audio = paramAudio190951;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio190951.access$5000(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
    // track.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio190951.access$4800(this.audio);
    this.audio.showingTrackInfo = true;
    Audio190951.access$5200(this.audio);
    this.audio.showDialog(2);
  }
}
