/*
 * Receives the outcome of a CoverArtTask for one AudioItem: a result is passed with that item to
 * Audio201062.access$3000, and for error reasons -3 and -1 the returned HTML is kept on the owner
 * as lastBadHtml.
 */
package com.mivorio.dev640835.app635264;

final class Audio201062_CoverArtListener implements CoverArtTask.ResultListener {
    final Audio201062 owner;
    final AudioItem audioItem;

    Audio201062_CoverArtListener(Audio201062 self, AudioItem item) {
        this.owner = self;
        this.audioItem = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        Audio201062.access$3000(owner, audioItem, info);
    }

    @Override
    public final void onError(String html, int reason) {
        switch (reason) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        // Any other reason leaves lastBadHtml unchanged.
        default:
            break;
        }
    }
}
