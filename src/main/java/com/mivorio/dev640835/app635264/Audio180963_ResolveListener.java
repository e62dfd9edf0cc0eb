/*
 * Passes track-resolve results for one AudioItem to its Audio180963: a result goes to
 * showTrackInfo, for error codes -3 and -1 the returned html is stored in lastBadHtml, and all
 * other error codes are ignored.
 */
package com.mivorio.dev640835.app635264;

final class Audio180963_ResolveListener implements TrackResolver.ResolveListener {
    final Audio180963 audio;
    final AudioItem item;
    
    Audio180963_ResolveListener(final Audio180963 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackResult(TrackResult result) {
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onTrackError(String html, int error) {
        switch (error) {
            case -3:
            case -1: {
                this.audio.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
