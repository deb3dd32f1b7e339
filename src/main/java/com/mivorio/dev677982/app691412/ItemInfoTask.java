package com.mivorio.dev677982.app691412;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's information in the background for the track-info dialog.
 */
public abstract class ItemInfoTask<P> extends AsyncTask<P, Void, Object> {
	private final InfoCallback callback;

	protected ItemInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * The tags of the retriever's file; null when it cannot read the file.
	 */
	protected static PlaylistInfo readTags(MediaMetadataRetriever retriever) {
		try {
			final PlaylistInfo info = new PlaylistInfo();
			// extractMetadata gives null for a tag the file lacks, so any of these fields may be
			// null.
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Released on every path, so the retriever must not be used after readTags.
				retriever.release();
			} catch (java.io.IOException e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// Subclasses return only PlaylistInfo or null. A subclass built with a null callback must
		// override this.
		callback.onPlaylistInfo((PlaylistInfo) result);
	}
}
