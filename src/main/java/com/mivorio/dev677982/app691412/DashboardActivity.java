/*
 * Base for launch-pad activities, where subclasses choose through hideActionBar and showContentAd.
 * onCreate either turns off the action bar's up button or looks up this class in the list from
 * getActivityClasses, then may place a content ad in contentAdLayout and always notifies
 * AdManager. The options menu is inflated and gets a share item shown as an action. A chosen item
 * is tried as share, then by AppUtils.handleOptionsItem, and only then by the superclass.
 */
package com.mivorio.dev677982.app691412;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An activity implementing a dashboard (launch pad) style layout.
 */
public abstract class DashboardActivity extends MivorioRecyclerActivity {

	/**
	 * Stays -1 when the action bar is hidden or no list entry matches this class.
	 */
	int matchIndex = -1;		// Index of name matching this Activity
	private ImageView headerImage;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean noActionBar = hideActionBar();
		if (noActionBar)
		{
			final ActionBar ab = getSupportActionBar();
			if (ab!=null) {
				ab.setDisplayHomeAsUpEnabled(false);
			}
		}
		else {
			// Find this activity's index in the configured activity list
			if (matchIndex == -1) {
				final String[] actList = getActivityClasses();
				final String thisName = getClass().getName();
				// List entries are names relative to the package, so an entry "X" matches only the
				// class named with the package name, a dot and "X".
				final String prefix = getPackageName() + ".";
				for (int i = 0, imax = actList.length; i < imax; ++i) {
					if (thisName.equals(prefix + actList[i])) {
						matchIndex = i;
						// The first matching entry wins; later duplicates are never checked.
						break;
					}
				}
			}
		}

		final boolean requestContentAd = showContentAd();
		// When showContentAd returns false no ad is requested, but AdManager.onActivityCreated
		// below is still called.
		if (requestContentAd) {
			final LinearLayout adContainerLayout = findViewById(R.id.contentAdLayout);
			AdManager.showContentAd(this, adContainerLayout);
		}

		AdManager.onActivityCreated();
	}

	protected abstract boolean hideActionBar();
	protected abstract boolean showContentAd();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater!=null) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		final MenuItem shareMI = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (shareMI!=null) {
			shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareMI != null) {
				shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMI.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		if (headerImage!=null) {
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share)
		{
			// The share item is consumed here and never reaches AppUtils or the superclass.
			startActivity(IntentUtils.createShareIntent(this));
			return true;
		}
		// A true result from AppUtils marks the item as handled; false passes it on to the
		// superclass.
		if (AppUtils.handleOptionsItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
