/*
 * Runnable that removes dialog 3 on the given Audio180962 activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

/**
 * Alert user of the error.
 */
final class Audio180962_ErrorToastRunnable implements Runnable {
    final Audio180962 activity;

    Audio180962_ErrorToastRunnable(Audio180962 audio180962) {
        this.activity = audio180962;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
