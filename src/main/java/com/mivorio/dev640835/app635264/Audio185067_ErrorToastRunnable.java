/*
 * Closes the waiting dialog with id 3 on the outer activity, then shows a toast that track info
 * could not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185067_ErrorToastRunnable
    implements Runnable
{

    final Audio185067 outer;

    Audio185067_ErrorToastRunnable(Audio185067 audio185067)
    {
        outer = audio185067;
    }

    @Override
    public final void run()
    {
        // removeDialog drops the dialog, so a later showDialog(3) builds it again.
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
