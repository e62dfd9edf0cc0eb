/*
 * Receives fetched track details for the captured item, closes dialog 3, fills the owning
 * Audio163771's track-info fields and shows dialog 2. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. Title and description come from the item
 * either way, and the Shoutcast field is cleared.
 */
package com.mivorio.dev640835.app635264;

final class Audio163771_TrackInfoListener implements TrackInfoListener
{
  final Audio163771 this$0;
  final AudioItem val$item;

  Audio163771_TrackInfoListener(Audio163771 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoDisplay();
    this.this$0.showDialog(2);
  }
}
