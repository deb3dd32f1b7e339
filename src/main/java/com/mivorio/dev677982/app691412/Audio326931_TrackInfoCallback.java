/*
 * Fills the owner's track-info fields for one item from a playlist info result and then shows
 * dialog 2.
 */
package com.mivorio.dev677982.app691412;

final class Audio326931_TrackInfoCallback implements InfoCallback {
	final Audio326931 owner;
	final AudioItem item;
	
	Audio326931_TrackInfoCallback(final Audio326931 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfo(final PlaylistInfo info) {
		owner.removeDialog(3);
		Audio326931.clearInfoTask(owner);
		owner.trackInfoName = item.title;
		if (info != null) {
			owner.trackInfoTitle = info.title;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
		} else {
			owner.trackInfoTitle = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}

		owner.trackInfoComment = "";
		owner.trackInfoUrl = item.url;
		Audio326931.resetTrackInfoScroll(owner);
		// Set only once every field above is filled.
		owner.trackInfoReady = true;
		Audio326931.clearPendingItem(owner);
		
		owner.showDialog(2);
	}
}
