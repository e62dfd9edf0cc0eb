package com.mivorio.dev640835.app635264;

import android.widget.Toast;

/**
 * Tells the user that the track information could not be retrieved.
 */
final class TrackInfoTimeoutRunner implements Runnable {
    private final Audio174874 activity;

    TrackInfoTimeoutRunner(Audio174874 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast. The activity's track fields are left as they were.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
