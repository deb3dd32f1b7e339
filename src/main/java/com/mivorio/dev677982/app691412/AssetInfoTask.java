/*
 * Takes the first asset descriptor given, points a MediaMetadataRetriever at its byte range and
 * returns whatever readTags makes of it. Any IOException or RuntimeException gives null instead.
 * The try-with-resources block closes the descriptor.
 */
package com.mivorio.dev677982.app691412;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends ItemInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... assets) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor asset = assets[0]) {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
