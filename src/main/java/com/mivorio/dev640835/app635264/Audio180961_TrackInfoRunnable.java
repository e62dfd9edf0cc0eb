/*
 * Shows dialog 2 for one audio item when no track info could be read. Dialog 3 is removed and the
 * task is stopped first, then only the item's own title and description are filled.
 */
package com.mivorio.dev640835.app635264;

final class Audio180961_TrackInfoRunnable implements Runnable {
    final Audio180961 owner;
    final AudioItem audioItem;

    Audio180961_TrackInfoRunnable(Audio180961 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio180961.stopTrackInfoTask(this.owner);
        Audio180961.resetTrackInfoDialog(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        // Artist, track title, album and comment are blanked so values from an earlier item don't
        // show.
        this.owner.infoArtist = "";
        this.owner.infoTrackTitle = "";
        this.owner.infoAlbum = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.audioItem.description;
        Audio180961.updateTrackInfoText(this.owner);
        this.owner.trackInfoDialogShown = true;
        this.owner.showDialog(2);
    }
}
