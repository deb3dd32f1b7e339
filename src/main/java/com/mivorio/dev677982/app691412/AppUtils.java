package com.mivorio.dev677982.app691412;

import android.app.Activity;
import android.view.MenuItem;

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
}
