/*
 * Posted as a Runnable for an Audio190957 activity, it ends a track-info wait with a toast saying
 * the info could not be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio190957_ErrorToastRunnable
  implements Runnable
{
  final Audio190957 activity;

  Audio190957_ErrorToastRunnable(Audio190957 paramAudio190957)
  {
    this.activity = paramAudio190957;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
