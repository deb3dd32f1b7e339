/*
 * Receives playlist info for one item and shows it in the outer Audio326940. It dismisses dialog
 * 3, clears the info task, fills the info fields from the item and from info (blank when info is
 * null), resets the scroll, clears the pending item, and then shows dialog 2.
 */
package com.mivorio.dev677982.app691412;

final class Audio326940_TrackInfoCallback implements InfoCallback {
	
	final Audio326940 outer;
	final AudioItem item;
	
	Audio326940_TrackInfoCallback(final Audio326940 audio, final AudioItem item) {
		this.outer = audio; this.item = item;
	}	
	
	@Override
	public final void onPlaylistInfo(final PlaylistInfo info) {
		outer.removeDialog(3);
		Audio326940.clearInfoTask(outer);
		outer.infoTrackTitle = item.title;
		if (info != null) {
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoTrackDescription = item.description;
		Audio326940.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio326940.clearPendingItem(outer);
		outer.showDialog(2);				
	}
}
