/*
 * Removes dialog 3 from the Audio190951 activity, then shows a long toast saying the track info
 * could not be fetched, using that activity as the toast's Context.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio190951_ErrorToastRunnable
  implements Runnable
{
  final Audio190951 audio;

  Audio190951_ErrorToastRunnable(Audio190951 paramAudio190951)
  {
    this.audio = paramAudio190951;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
