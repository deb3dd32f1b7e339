package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ScreenUtils {
	private ScreenUtils() {
	}

	public static boolean isLargeScreen(Context context) {
		// The mask isolates the size bits. The size constants rise from small to xlarge, so xlarge
		// also counts as large.
		final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The width in pixels that a grid of the default column count aims to fill.
	 */
	public static float getTargetGridWidth(Context context) {
		// getDimension converts the resource's unit to pixels for this display, without rounding.
		return context.getResources().getDimension(R.dimen.target_grid_width);
	}

	/**
	 * The theme that a theme attribute names, or 0 when the theme sets none.
	 */
	public static int getThemeAttrResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// resolveRefs true follows references through to the final resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemeContext(Context context, int themeResId) {
		// The given theme is applied over the context's own theme. Resources still come from
		// context.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context themeContext) {
		final TypedValue value = new TypedValue();
		themeContext.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
		// The attribute may point to a colour state list or hold a literal colour. For a list, its
		// default colour is used.
		return value.resourceId != 0 ? ContextCompat.getColorStateList(themeContext, value.resourceId).getDefaultColor() : value.data;
	}

	/**
	 * The colour faded by the theme's disabled alpha, for controls that are off.
	 */
	public static int getSecondaryTextColor(Context themeContext, int color) {
		final TypedValue value = new TypedValue();
		// Falls back to 0.5 when the theme sets no disabledAlpha. An alpha of 255 at 0.5 becomes
		// round(127.5) = 128.
		final float alpha = themeContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
