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
		// Cleanups are restarted before the fields are reset, unlike AudioInfoCallback which
		// restarts them after.
		audio.stopUpdateCleanups();
		audio.startUpdateCleanups();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.makeTrackIcons();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
