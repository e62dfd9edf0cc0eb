/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio201059_ErrorToastRunnable implements Runnable
{


        final Audio201059 outer;

    Audio201059_ErrorToastRunnable(Audio201059 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
