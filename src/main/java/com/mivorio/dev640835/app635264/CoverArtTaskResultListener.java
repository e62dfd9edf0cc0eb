package com.mivorio.dev640835.app635264;

/**
 * Result listener that passes the task's Shoutcast info on to the activity.
 */
final class CoverArtTaskResultListener implements CoverArtTask.ResultListener {
    /**
     * Only the activity's lastErrorHtml is changed on error.
     */
    private final Audio174874 activity;
    private final AudioItem item;    // The audio item the cover art task is running for.

    CoverArtTaskResultListener(Audio174874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        activity.processShoutcastInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String errorHtml, int result) {
        // Only results -3 and -1 keep the error HTML. Every other result is ignored.
        switch (result) {
            case -3:
            case -1:
                activity.lastErrorHtml = errorHtml;
                break;

            default:
                // Do nothing.
                break;
        }
    }
}
