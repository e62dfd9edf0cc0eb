/*
 * Removes dialog 3 from the held activity, then tells the user with a long toast that track info
 * could not be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio201057_ErrorToastRunnable
  implements Runnable
{
  /**
   * The activity that owns dialog 3 and also serves as the toast's context.
   */
  final Audio201057 audio;

  Audio201057_ErrorToastRunnable(Audio201057 paramAudio201057)
  {
    audio = paramAudio201057;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
