package com.mivorio.dev677982.app691412;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class AudioDefaultsRunnable implements Runnable {
	final Audio530826 audio;
	final AudioItem item;

	AudioDefaultsRunnable(Audio530826 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The pending track is cleared before the fields are filled, unlike AudioInfoCallback,
		// which clears it after.
		audio.clearInfoTask();
		audio.clearPendingItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
