/*
 * Reads the tags of the first URL in doInBackground with MediaMetadataRetriever and returns what
 * readTags builds; any runtime failure of the retriever yields null.
 */
package com.mivorio.dev677982.app691412;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class HtmlLoader extends ItemInfoTask<String> {

	public HtmlLoader(InfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
