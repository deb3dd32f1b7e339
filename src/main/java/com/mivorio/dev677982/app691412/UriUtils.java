package com.mivorio.dev677982.app691412;

import android.net.Uri;

public final class UriUtils {
	private UriUtils() {
	}

	/**
	 * A link into this app's own scheme.
	 */
	public static boolean isAppScheme(Uri uri) {
		// The scheme is compared case-sensitively, as written.
		return "mivorio".equals(uri.getScheme());
	}

	public static boolean isIntentUri(Uri uri) {
		return "intent".equals(uri.getScheme());
	}

	/**
	 * The URI as a reader would write it, with its escapes decoded.
	 */
	public static String getDisplayString(Uri uri) {
		// The decoded text may not parse back to the same URI, so it is only for showing.
		return Uri.decode(uri.toString());
	}

	/**
	 * The URI with the slashes that a web page may put after an opaque scheme (tel://123) removed.
	 */
	public static Uri extractPath(Uri uri) {
		String part = uri.getSchemeSpecificPart();
		while (part.startsWith("/")) {
			part = part.substring(1);
		}
		return Uri.fromParts(uri.getScheme(), part, uri.getFragment());
	}

	/**
	 * An intent URI without its #Intent;...;end extras.
	 */
	public static String sanitize(String url) {
		final int extras = url.indexOf("#Intent;");
		return extras < 0 ? url : url.substring(0, extras);
	}
}
