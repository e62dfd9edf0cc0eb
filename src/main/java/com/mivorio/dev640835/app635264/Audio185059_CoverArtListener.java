/*
 * Passes cover-art results to Audio185059.showTrackInfo for the stored item, and stores the error
 * text in outer.lastError only for task ids -3 and -1, ignoring errors from any other task.
 */
package com.mivorio.dev640835.app635264;

final class Audio185059_CoverArtListener implements com.mivorio.dev640835.app635264.CoverArtTask.ResultListener
{
	final Audio185059 outer;
	final AudioItem item;

	Audio185059_CoverArtListener(Audio185059 arg1, AudioItem anAudioItem)
	{
		outer = arg1;
		item = anAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		Audio185059.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String errorDescription, int taskId)
	{
		switch (taskId)
		{
			case -3:
			case -1:
				outer.lastError = errorDescription;
				break;
			default:
				break;
		}
	}
}
