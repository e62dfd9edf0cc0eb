/*
 * Passes a cover-art lookup result for one item back to the outer Audio201059, and records error
 * messages that carry certain codes.
 */
package com.mivorio.dev640835.app635264;

final class Audio201059_CoverArtListener implements CoverArtTask.ResultListener
{


        final Audio201059 outer;

    final AudioItem item;

    Audio201059_CoverArtListener(Audio201059 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        // The item stored at construction goes with the result, so the info is applied to the item
        // that was looked up.
        Audio201059.applyShoutcastInfo(outer, item, info);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 store the message as errorMessage; all other codes are ignored.
        switch (i)
        {
			default:
				return;

            case -3:
                outer.errorMessage = s;
                break;

            case -1:
                outer.errorMessage = s;
                break;
        }
    }
}
