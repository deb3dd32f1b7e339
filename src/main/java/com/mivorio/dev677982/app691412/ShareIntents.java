package com.mivorio.dev677982.app691412;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that hand a URL to another app.
 */
public final class ShareIntents {
	private ShareIntents() {
	}

	/**
	 * A URL that no browser opens: telephone, email, message, map and store links.
	 */
	public static boolean isSpecialUrl(String url) {
		final String scheme = Uri.parse(url).getScheme();
		return "tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)
				|| "geo".equals(scheme) || "market".equals(scheme);
	}

	/**
	 * Opens a special URL in the app that takes it; false when there is none.
	 */
	public static boolean openSpecialUrl(Context context, String url) {
		final Uri uri = Uri.parse(url);
		final String action = "tel".equals(uri.getScheme()) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
		try {
			context.startActivity(new Intent(action, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
