/*
 * Receives the shoutcast resolver's callbacks for one audio item and passes a resolved result on
 * to the owner's applyShoutcastInfo.
 */
package com.mivorio.dev640835.app635264;

final class Audio180961_ResolveListener implements ShoutcastResolver.ResolveListener {
    final Audio180961 owner;
    final AudioItem audioItem;

    Audio180961_ResolveListener(Audio180961 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        Audio180961.applyShoutcastInfo(this.owner, this.audioItem, info);
    }

    @Override
    public final void onError(String str, int id) {
        // Codes -3 and -1 store the message on the owner; -2 and any other code are ignored.
        switch (id) {
            case -3:
            case -1: {
                this.owner.resolveStatusMessage = str;
                break;
            }
            case -2:
            default: {
                break;
            }
        }
    }
}
