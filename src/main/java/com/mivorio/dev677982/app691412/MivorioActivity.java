package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: sets the content layout, the title, the ads and the toolbar colours
 * through the hooks that each screen overrides.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Switches of a screen, kept as booleans in the app's default shared preferences.
	 */
	public static class ActivitySettings {
		public boolean isEnabled(Context context, String key) {
			// A key that was never set reads as false.
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
		}
	}

	protected abstract boolean isActivityEnabled();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityName();

	protected abstract String getActivityTitle();

	protected abstract void setContentLayout();

	/**
	 * Called from onCreate when the screen's settings enable ads.
	 */
	public void loadAds() {
		AdManager.onActivityCreated();
	}

	/**
	 * Colours the screen's own toolbar views; -1 keeps the theme's colour.
	 */
	protected void applyToolbarColors(int backgroundColor, int foregroundColor) {
	}

	protected boolean setupOptionsMenu(MenuInflater inflater, Menu menu) {
		// Adds no items; it only calls the platform's default.
		return super.onCreateOptionsMenu(menu);
	}

	public void setActivityTitle(int titleId) {
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(titleId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before subclasses continue their onCreate, so their findViewById calls
		// find its views.
		setContentLayout();
		setTitle(getActivityTitle());
		if (isActivityEnabled()) {
			loadAds();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass's onCreate, so views it inflated itself are coloured too.
		applyToolbarColors(-1, -1);
	}
}
