/*
 * Passes MetadataFetchTask results for one track back to an Audio180962 activity: a successful
 * lookup goes to Audio180962.access$3000 along with the track, while errors only record the
 * message.
 */
package com.mivorio.dev640835.app635264;

/**
 * Process Shoutcast info.
 */
final class Audio180962_ResolveListener implements MetadataFetchTask.ResolveListener {
    final Audio180962 activity;
    final AudioItem track;

    Audio180962_ResolveListener(Audio180962 audio180962, AudioItem audioItem) {
        this.activity = audio180962;
        this.track = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
        Audio180962.access$3000(this.activity, this.track, shoutcastInfo);
    }

    @Override
    public final void onTrackError(String message, int previousState) {
        // Only previous states -1 and -3 store the message in lastBadHtml; any other state drops
        // it.
        switch (previousState) {
            case -1:
            case -3:
                this.activity.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}
