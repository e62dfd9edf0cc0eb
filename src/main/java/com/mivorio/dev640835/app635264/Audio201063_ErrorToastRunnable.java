/*
 * Closes dialog 3 of the Audio201063 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio201063_ErrorToastRunnable implements Runnable {
    final Audio201063 this$0;

    Audio201063_ErrorToastRunnable(Audio201063 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
