/*
 * Resolve callback for one AudioItem. On success it shows the resolved info for that item on the
 * owning Audio201063; on error it may keep the response text.
 */
package com.mivorio.dev640835.app635264;

final class Audio201063_ResolveListener implements ShoutcastResolver.ResolveListener {
    final Audio201063 this$0;
    final AudioItem val$item;

    Audio201063_ResolveListener(Audio201063 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String response, int code) {
        switch (code) {
            // Codes -1 and -3 store the response in lastBadHtml and fall through to default; other
            // codes are ignored.
            case -1: 
            case -3: {
                this.this$0.lastBadHtml = response;
            }
            default: {
                return;
            }
        }
    }
}
