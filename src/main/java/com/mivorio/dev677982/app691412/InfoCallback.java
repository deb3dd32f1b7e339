package com.mivorio.dev677982.app691412;

/**
 * Told of the tags that an ItemInfoTask read; null when the file has none that can be read.
 */
public interface InfoCallback {
	/**
	 * Called on the main thread, from ItemInfoTask.onPostExecute.
	 */
	void onPlaylistInfo(PlaylistInfo playlistInfo);
}
