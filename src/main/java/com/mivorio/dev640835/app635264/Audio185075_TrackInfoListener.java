/*
 * Handles a TrackInfo result for one AudioItem on behalf of an Audio185075 owner. It removes
 * dialog 3, then copies the item's title and description and the track's title, artist and album
 * into the owner's fields. It clears trackDetails, sets showTrackInfo, and shows dialog 2. Static
 * helpers on the owner run before and between these assignments.
 */
package com.mivorio.dev640835.app635264;

final class Audio185075_TrackInfoListener implements TrackInfoListener
{
    final Audio185075 owner;

    final AudioItem item;

    Audio185075_TrackInfoListener(Audio185075 p1, AudioItem p2)
    {
        owner = p1;
        item = p2;
    }

                        @Override
                        public final void onTrackInfo(TrackInfo p1)
                        {
                            owner.removeDialog(3);
                            Audio185075.access$5000(owner);
                            owner.itemTitle = item.title;
                            // A null TrackInfo sets title, artist and album to empty strings, so
                            // no values from an earlier item remain.
                            if(p1 != null)
                            {
                                owner.trackTitle = p1.title;
                                owner.trackArtist = p1.artist;
                                owner.trackAlbum = p1.album;
                            }
                            else
                            {
                                owner.trackTitle = "";
                                owner.trackArtist = "";
                                owner.trackAlbum = "";
                            }
                            // trackDetails is cleared whether or not track info arrived.
                            owner.trackDetails = "";
                            owner.itemDescription = item.description;
                            Audio185075.access$4800(owner);
                            owner.showTrackInfo = true;
                            Audio185075.access$5200(owner);
                            owner.showDialog(2);
                        }
                    }
