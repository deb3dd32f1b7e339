/*
 * Shows dialog 2 for one item without any looked-up info: only its title and URL are kept, and the
 * other track-info fields are emptied.
 */
package com.mivorio.dev677982.app691412;

final class Audio326931_TrackInfoPlaceholderRunnable implements Runnable {
	final Audio326931 owner;
	final AudioItem item;
	
	Audio326931_TrackInfoPlaceholderRunnable(final Audio326931 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same cleanup as the info callback, done before any field is set.
		owner.removeDialog(3);
		Audio326931.clearInfoTask(owner);
		Audio326931.clearPendingItem(owner);
		owner.trackInfoName = item.title;
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoComment = "";
		owner.trackInfoUrl = item.url;
		Audio326931.resetTrackInfoScroll(owner);
		owner.trackInfoReady = true;
		
		owner.showDialog(2);
	}
}
