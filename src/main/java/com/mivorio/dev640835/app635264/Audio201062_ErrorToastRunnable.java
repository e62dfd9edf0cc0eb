/*
 * Removes the owner's dialog 3, then shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio201062_ErrorToastRunnable implements Runnable {
    final Audio201062 owner;

    Audio201062_ErrorToastRunnable(Audio201062 self) {
        this.owner = self;
    }

    @Override
    public final void run() {
        // removeDialog discards the dialog, so a later showDialog(3) builds it afresh.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
