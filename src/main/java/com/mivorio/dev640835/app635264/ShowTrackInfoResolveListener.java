/*
 * Passes resolved Shoutcast info to the owner for display. On error code -3 or -1 it stores the
 * raw HTML in the owner's lastBadHtml, and it ignores every other error code.
 */
package com.mivorio.dev640835.app635264;

final class ShowTrackInfoResolveListener implements ShoutcastInfoResolver.ResolveListener
{
	final Audio163772 owner;
	final AudioItem item;

	ShowTrackInfoResolveListener(final Audio163772 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String rawHtml, final int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:
			{
					owner.lastBadHtml = rawHtml;
					break;
			}
		}
	}
}
