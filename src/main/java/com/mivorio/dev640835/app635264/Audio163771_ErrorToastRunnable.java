/*
 * Closes dialog 3 of the owning Audio163771 activity and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) with the track-info error string.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio163771_ErrorToastRunnable implements Runnable
{
  final Audio163771 this$0;

  Audio163771_ErrorToastRunnable(Audio163771 paramAudio)
  {
    this.this$0 = paramAudio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
