/*
 * Builds intents that share the app or write an email. createShareIntent only builds and returns
 * its intent, so starting it is left to the caller. sendEmail starts its intent itself.
 */
package com.mivorio.dev677982.app691412;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class IntentUtils {
	private IntentUtils() {
	}

	/**
	 * A text intent that shares this app's name and store link.
	 */
	public static Intent createShareIntent(Context context) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		// The share text is a formatted string resource, filled with the app name first and the
		// package name second.
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, context.getString(R.string.app_name), context.getPackageName()));
		return intent;
	}

	public static void sendEmail(Context context, String to, String subject, String body) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the apps that can receive it to those that handle email
		// messages.
		intent.setType("message/rfc822");
		// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in one.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// When no app matches the intent, startActivity throws ActivityNotFoundException. The user
		// then sees a toast, and the caller gets no exception.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
		}
	}
}
