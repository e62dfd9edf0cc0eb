/*
 * Runnable bound to an Audio185075 owner; it removes the owner's dialog with id 3 and shows a long
 * toast saying the track info could not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio185075_ErrorToastRunnable implements Runnable
{
    final Audio185075 owner;

    Audio185075_ErrorToastRunnable(Audio185075 p1)
    {
        owner = p1;
    }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
