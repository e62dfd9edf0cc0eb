/*
 * Fills the activity's track-info fields from a TrackInfo result and the item's title and
 * description, then shows dialog 2 after removing dialog 3 and finishing the request.
 */
package com.mivorio.dev640835.app635264;

final class Audio190957_TrackInfoListener
  implements TrackInfoListener
{
  final Audio190957 activity;
  final AudioItem item;

  Audio190957_TrackInfoListener(Audio190957 paramAudio190957, AudioItem paramAudioItem)
  {
    this.activity = paramAudio190957;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio190957.finishTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still leads to dialog 2: artist, album and year become empty strings rather
    // than keeping values from an earlier request.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on this path, whatever the result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio190957.applyTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    Audio190957.resetTrackInfoState(this.activity);
    this.activity.showDialog(2);
  }
}
