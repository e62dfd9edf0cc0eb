/*
 * Callback for a MetadataFetchTask. It passes the resolved ShoutcastInfo and its stored AudioItem
 * to Audio201057.access$3000 and keeps some status messages on the Audio201057.
 */
package com.mivorio.dev640835.app635264;

final class Audio201057_ResolveListener
  implements MetadataFetchTask.ResolveListener
{
  final Audio201057 audio;
  final AudioItem item;

  Audio201057_ResolveListener(Audio201057 paramAudio201057, AudioItem paramAudioItem)
  {
    audio = paramAudio201057;
    item = paramAudioItem;
  }

  @Override
  public final void onResolved(ShoutcastInfo paramShoutcastInfo)
  {
    Audio201057.access$3000(audio, item, paramShoutcastInfo);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    /* Only codes -1 and -3 keep the message */
    switch (paramInt)
    {
    case -3:
    case -1:
      // Overwrites any earlier message, while other codes leave it unchanged.
      audio.resolveMessage = paramString;
      break;
    default:
      break;
    }
  }
}
