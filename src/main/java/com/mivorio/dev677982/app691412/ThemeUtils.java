/*
 * Paints the support action bar with the primary colour of the current theme, and resolveColor
 * does the theme lookup that apply relies on.
 */
package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * Colours the action bar with the theme's primary colour.
	 */
	public static void apply(AppCompatActivity activity) {
		// A screen without a support action bar gets null here and is left as it is.
		final ActionBar ab = activity.getSupportActionBar();
		if (ab != null) {
			ab.setBackgroundDrawable(new ColorDrawable(resolveColor(activity, R.attr.colorPrimary)));
		}
	}

	public static int resolveColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// Passing true resolves references, so data holds the colour itself rather than a
		// reference to a colour resource.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
