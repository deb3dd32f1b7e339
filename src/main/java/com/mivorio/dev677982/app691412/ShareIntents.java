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
		// A URL without a scheme gives null and matches nothing. Schemes are compared as written,
		// so TEL: is not matched.
		final String scheme = Uri.parse(url).getScheme();
		return "tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)
				|| "geo".equals(scheme) || "market".equals(scheme);
	}

	/**
	 * Opens a special URL in the app that takes it; false when there is none.
	 */
	public static boolean openSpecialUrl(Context context, String url) {
		final Uri uri = Uri.parse(url);
		// ACTION_DIAL only fills in the number in the dialer; it places no call.
		final String action = "tel".equals(uri.getScheme()) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
		try {
			context.startActivity(new Intent(action, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void openUrl(Context context, String url) {
		// Unlike openSpecialUrl, this lets ActivityNotFoundException reach the caller.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens a link of the app's own scheme; false when no app takes it.
	 */
	public static boolean openUri(Context context, Uri uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void openInBrowser(Context context, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// BROWSABLE limits the choice to activities that accept links opened from a browser.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}

	/**
	 * A message intent for an sms: or smsto: link.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		// The scheme is passed separately, not read from uri. smsto opens a composer through
		// SENDTO, and sms is viewed.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
