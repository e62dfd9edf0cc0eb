/*
 * Receives the result of a MetadataFetchTask for one AudioItem and hands the ShoutcastInfo back to
 * the Audio190951 instance, keeping the text of some errors.
 */
package com.mivorio.dev640835.app635264;

final class Audio190951_ResolveListener
  implements MetadataFetchTask.ResolveListener
{
  final Audio190951 audio;
  final AudioItem item;

  Audio190951_ResolveListener(Audio190951 paramAudio190951, AudioItem paramAudioItem)
  {
    this.audio = paramAudio190951;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(ShoutcastInfo paramShoutcastInfo)
  {
    Audio190951.access$3000(this.audio, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Codes -1 and -3 fall out of the switch and store the string in lastBadHtml; -2 and any other
    // code return with no change.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = paramString;
  }
}
