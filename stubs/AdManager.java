// Stand-in for the ad service, which is not available here: it shows no ad and leaves the ad
// layouts empty.
package com.mivorio.dev677982.app691412;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void onActivityCreated() {
	}

	public static void showContentAd(Activity activity, LinearLayout layout) {
	}

	public static void showAds(Activity activity, LinearLayout layout, AdPlacement placement) {
	}

	public static void refresh() {
	}
}
