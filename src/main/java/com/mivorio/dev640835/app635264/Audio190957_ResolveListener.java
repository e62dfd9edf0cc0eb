/*
 * Passes a resolved ShoutcastInfo, together with the activity and item kept from construction, to
 * Audio190957.handleShoutcastInfo, and stores the text of some errors on the activity.
 */
package com.mivorio.dev640835.app635264;

final class Audio190957_ResolveListener
  implements MetadataFetchTask.ResolveListener
{
  final Audio190957 activity;
  final AudioItem item;

  Audio190957_ResolveListener(Audio190957 paramAudio190957, AudioItem paramAudioItem)
  {
    this.activity = paramAudio190957;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(ShoutcastInfo paramShoutcastInfo)
  {
    Audio190957.handleShoutcastInfo(this.activity, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to the assignment below; every other code returns without
    // storing the string.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = paramString;
  }
}
