/*
 * Removes dialog 3 from the captured activity, then shows a long toast saying track information
 * could not be obtained.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio201058_ErrorToastRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio201058 activity;

    Audio201058_ErrorToastRunnable(Audio201058 audio201058) {
        activity = audio201058;
    }
}
