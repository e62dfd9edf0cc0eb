/*
 * Handles the outcome of a Shoutcast resolve for one audio item. A success hands the info and the
 * item to the outer activity's access$3000. An error may store its message in the outer
 * streamStatus.
 */
package com.mivorio.dev640835.app635264;

final class Audio185067_ResolveListener
    implements ShoutcastResolver.ResolveListener
{

    final Audio185067 outer;
    final AudioItem item;

    Audio185067_ResolveListener(Audio185067 audio185067, AudioItem audioitem)
    {
        outer = audio185067;
        item = audioitem;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo)
    {
        // The item captured at construction goes with the info, so the outer class knows which
        // track the result belongs to.
        Audio185067.access$3000(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only codes -3 and -1 update streamStatus. All other codes are ignored.
        case -3:
        case -1:
            outer.streamStatus = s;
            return;
        }
    }
}
