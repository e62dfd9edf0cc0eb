package com.mivorio.dev640835.app635264;

/**
 * Sets the same fields as the null-info case of Audio185075_TrackInfoListener.
 */
final class Audio185075_TrackInfoRunnable implements Runnable
{
    final Audio185075 owner;

    final AudioItem item;

    Audio185075_TrackInfoRunnable(Audio185075 p1, AudioItem p2)
    {
        owner = p1;
        item = p2;
    }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Audio185075.access$5000(owner);
            // Unlike Audio185075_TrackInfoListener, access$5200 runs before the fields are assigned.
            Audio185075.access$5200(owner);
            owner.itemTitle = item.title;
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackDetails = "";
            owner.itemDescription = item.description;
            Audio185075.access$4800(owner);
            owner.showTrackInfo = true;
            owner.showDialog(2);
        }
    }
