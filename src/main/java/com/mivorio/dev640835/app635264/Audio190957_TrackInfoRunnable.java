package com.mivorio.dev640835.app635264;

final class Audio190957_TrackInfoRunnable
  implements Runnable
{
  final Audio190957 activity;
  final AudioItem item;

  Audio190957_TrackInfoRunnable(Audio190957 paramAudio190957, AudioItem paramAudioItem)
  {
    this.activity = paramAudio190957;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed and the request is finished first, as in Audio190957_TrackInfoListener.
    this.activity.removeDialog(3);
    Audio190957.finishTrackInfoRequest(this.activity);
    Audio190957.resetTrackInfoState(this.activity);
    // Fills the same fields Audio190957_TrackInfoListener fills for a null paramTrackInfo. Only the item's title
    // and description are shown.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio190957.applyTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
