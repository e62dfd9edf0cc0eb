/*
 * Base for interstitial ad helpers, where subclasses decide whether an ad shows and report through
 * getState() when the caller's follow-up Runnable should run. show() stores the Runnable, and
 * runPending() runs it at most once, either at once or later when a subclass calls onDismissed()
 * or onFailed(). Each of those paths also notifies AdManager.onInterstitialFinished(). Static
 * fields hold state shared by every instance, including one broadcast receiver that records the
 * current audio item on a Paused playback state while pendingRestore is set.
 */
package com.mivorio.dev640835.app635264;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static boolean shown;
    /*package*/boolean enabled = true;
    private static AudioServiceReceiver receiver;
    static AudioItem currentItem;
    static boolean pendingRestore;
    private Runnable pendingAction;


    static void register(Context context) {
        // Registers at most one receiver for the whole process; repeat calls do nothing until
        // unregister clears it.
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }


    static void unregister(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later register creates a fresh receiver.
            receiver = null;
        }
    }


    private void runPending() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so later triggers do nothing until show() supplies a new
            // action.
            pendingAction = null;
        }
    }


    protected abstract int getState();


    protected abstract boolean isReady(Activity activity);


    /**
     * Tries to show the ad. The runnable is run at the point chosen by
     * getState(), or right away if the ad is not shown.
     */
    public final boolean show(final Activity activity, final Runnable runnable) {
        pendingAction = runnable;

        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPending();
            AdManager.onInterstitialFinished();
        }

        boolean willShow = shouldShow(activity);
        // Example: with RUN_AFTER_SHOW, the Runnable runs here right after the show attempt; with
        // RUN_ON_DISMISS, it waits for onDismissed() unless shouldShow returned false, in which
        // case it runs here.
        if (!willShow || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPending();
            AdManager.onInterstitialFinished();
        }

        return willShow;
    }


    protected abstract boolean shouldShow(Activity activity);


    protected abstract boolean isLoaded();


    protected void onHidden(Activity activity) {
    }


    /**
     * Call this method to signal that the ad was dismissed. The pending
     * runnable, if one exists and the state allows it, will be run.
     */
    protected final void onDismissed() {
        if (getState() == InterstitialState.RUN_ON_DISMISS || getState() == InterstitialState.RUN_ON_DISMISS_OR_FAIL)
            runPending();
        AdManager.onInterstitialFinished();
    }


    protected final void onFailed() {
        if (getState() == InterstitialState.RUN_ON_DISMISS_OR_FAIL)
            runPending();
        AdManager.onInterstitialFinished();
    }


    /**
     * Receives playback state changes from the AudioService.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    // Enum.valueOf throws when the STATE extra is absent or matches no constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            // Only a Paused state while pendingRestore is set captures the item;
                            // clearing the flag leaves currentItem alone on later pauses.
                            if (pendingRestore) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev640835.app635264.extra.CURRENT_ITEM");
                                pendingRestore = false;
                            }
                            break;
                    }
                }
            }
        }
    }
}
