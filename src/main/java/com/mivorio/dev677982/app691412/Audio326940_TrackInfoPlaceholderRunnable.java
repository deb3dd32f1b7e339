/*
 * Shows track info for an item when no playlist info is available. It dismisses dialog 3, clears
 * the info task and pending item, takes the title and description from the item, and blanks the
 * title, artist, album and comment fields. It then resets the scroll and shows dialog 2.
 */
package com.mivorio.dev677982.app691412;

final class Audio326940_TrackInfoPlaceholderRunnable implements Runnable {

	final Audio326940 outer;
	final AudioItem item;

	Audio326940_TrackInfoPlaceholderRunnable(final Audio326940 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio326940.clearInfoTask(outer);
		Audio326940.clearPendingItem(outer);
		outer.infoTrackTitle = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoTrackDescription = item.description;
		Audio326940.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
