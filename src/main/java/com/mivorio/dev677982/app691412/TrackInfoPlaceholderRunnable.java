/*
 * Shows track info built only from the item's title and description, with every other field empty.
 * It first removes dialog 3 and clears the info task and pending item, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev677982.app691412;

final class TrackInfoPlaceholderRunnable implements Runnable
{
	final Audio326945 owner;
	final AudioItem item;
	
	TrackInfoPlaceholderRunnable(Audio326945 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
