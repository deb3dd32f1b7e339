/*
 * Receives playlist info for one item and fills the owner's track-info fields, using empty artist,
 * album and year when info is null. It then clears the info task and pending item and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev677982.app691412;

final class TrackInfoCallback implements InfoCallback
{
	final Audio326945 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio326945 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfo(PlaylistInfo info)
	{
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
