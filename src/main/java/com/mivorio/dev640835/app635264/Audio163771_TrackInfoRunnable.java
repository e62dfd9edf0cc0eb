/*
 * Shows track info for the captured item with no fetched details. It closes dialog 3, sets title
 * and description from the item, clears the artist, album, year and Shoutcast fields, and then
 * shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio163771_TrackInfoRunnable implements Runnable
{
  final Audio163771 this$0;
  final AudioItem val$item;

  Audio163771_TrackInfoRunnable(Audio163771 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    // Unlike the listener, this runs refreshTrackInfoDisplay before the fields are filled in.
    this.this$0.refreshTrackInfoDisplay();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
