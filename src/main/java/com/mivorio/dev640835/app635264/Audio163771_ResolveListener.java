/*
 * Passes a resolved Shoutcast result for the captured item to showTrackInfo on the owning
 * Audio163771. On error it keeps the returned HTML in lastBadHtml only for error codes -1 and -3.
 */
package com.mivorio.dev640835.app635264;

final class Audio163771_ResolveListener implements ShoutcastResolver.ResolveListener
{
  final Audio163771 this$0;
  final AudioItem val$item;

  Audio163771_ResolveListener(Audio163771 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResolved(ShoutcastInfo info)
  {
    this.this$0.showTrackInfo(this.val$item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    default:
      return;
    case -1:
    case -3:
    }

    this.this$0.lastBadHtml = html;
  }
}
