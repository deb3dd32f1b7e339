/*
 * Fills the track info fields of Audio530826 from a lookup result, using empty strings for artist,
 * album and year when the info is null. It then clears the pending item and shows dialog 2.
 */
package com.mivorio.dev677982.app691412;

final class AudioInfoCallback implements InfoCallback {
	final Audio530826 audio;
	final AudioItem item;

	AudioInfoCallback(Audio530826 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfo(PlaylistInfo info) {
		audio.removeDialog(3);
		audio.clearInfoTask();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		audio.showDialog(2);
	}
}
