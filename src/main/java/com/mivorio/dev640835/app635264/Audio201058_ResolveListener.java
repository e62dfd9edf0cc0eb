/*
 * Passes a resolved stream's info, with the item captured at construction, to an activity helper;
 * errors are only recorded, never shown.
 */
package com.mivorio.dev640835.app635264;

final class Audio201058_ResolveListener implements ShoutcastResolver.ResolveListener {

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo) {
        Audio201058.access$3000(activity, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in metadataError; any other code is ignored and
        // leaves the previous value.
        switch (i) {
        case -3: 
        case -1: 
            activity.metadataError = s;
            break;

        default:
            break;
        }
    }

    final Audio201058 activity;
    final AudioItem item;

    Audio201058_ResolveListener(Audio201058 audio201058, AudioItem audioitem) {
        activity = audio201058;
        item = audioitem;
    }
}
