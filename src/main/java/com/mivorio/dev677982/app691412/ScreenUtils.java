package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {
	private ScreenUtils() {
	}

	public static boolean isLargeScreen(Context context) {
		final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The width in pixels that a grid of the default column count aims to fill.
	 */
	public static float getTargetGridWidth(Context context) {
		return context.getResources().getDimension(R.dimen.target_grid_width);
	}
}
