package com.mivorio.dev677982.app691412;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * Handles the menu items that every screen shares: Home closes the screen.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * The index of the activity among the launcher's entries, or -1 when it is not one.
	 */
	public static int getEntryIndex(Activity activity) {
		final String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		final String name = activity.getClass().getName();
		for (int i = 0; i < classes.length; i++) {
			// Entries are relative to the app's package name: with package "p", entry
			// "Audio326931" matches only the class "p.Audio326931".
			if (name.equals(activity.getPackageName() + "." + classes[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The title of the launcher's entry at the index, or the app's name for no entry.
	 */
	public static String getAppName(Context context, int index) {
		final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Any index outside the titles array, such as -1 from getEntryIndex, falls back to the
		// app's name.
		return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
	}
}
