/*
 * Passes fetched Shoutcast info for one item to owner.showTrackInfo. On failure, it records the
 * URL in owner.lastFailedUrl only for reasons -3 and -1.
 */
package com.mivorio.dev677982.app691412;

final class TrackInfoListener implements HtmlInfoTask.ResultListener
{
	final Audio326945 owner;
	final AudioItem item;

	TrackInfoListener(Audio326945 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onFailure(String url, int reason)
	{
		if (reason == -3 || reason == -1)
		{
			owner.lastFailedUrl = url;
		}
	}
}
