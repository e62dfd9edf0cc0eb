/*
 * Removes dialog 3 from the owner and shows the track-info error toast with duration 1, Android's
 * LENGTH_LONG.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio180961_ErrorToastRunnable implements Runnable {
    final Audio180961 owner;

    Audio180961_ErrorToastRunnable(Audio180961 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
