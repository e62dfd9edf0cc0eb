/*
 * Removes dialog 3 from the owning activity, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev640835.app635264;

import android.widget.Toast;

final class Audio180963_ErrorToastRunnable implements Runnable {
    final Audio180963 audio;
    
    Audio180963_ErrorToastRunnable(final Audio180963 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
