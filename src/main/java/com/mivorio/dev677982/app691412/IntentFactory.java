package com.mivorio.dev677982.app691412;

import android.net.Uri;

public final class IntentFactory {
	private IntentFactory() {
	}

	/**
	 * The URI that an intent of the given kind carries, with its scheme in lower case; never null.
	 */
	public static Uri prepareUri(Uri uri, int kind) {
		// A null uri gives Uri.EMPTY rather than null.
		return uri == null ? Uri.EMPTY : uri.normalizeScheme();
	}

	/**
	 * The address that an outside browser opens for a link; a link with no scheme is taken as http.
	 */
	public static Uri toExternalUri(Uri uri) {
		return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri;
	}
}
