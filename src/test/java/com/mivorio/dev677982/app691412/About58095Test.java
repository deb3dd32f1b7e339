/*
 * Robolectric tests of the About58095 screen after a full launch. Fields with a value are shown,
 * links without one are hidden, and tapping the website link starts a view intent for its URL.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class About58095Test {

	@Test
	public void showsFilledFieldsAndHidesEmptyOnes() {
		// setup() runs create, start and resume, so the views are filled as they are on a real
		// launch.
		About58095 activity = Robolectric.buildActivity(About58095.class).setup().get();
		TextView name = (TextView) activity.findViewById(R.id.name);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(activity.getString(R.string.About58095_name), name.getText().toString());
		assertEquals("A collection of audio and web pages.", ((TextView) activity.findViewById(R.id.description)).getText().toString());
		// The first social link is expected to show and the other two to be gone, so these checks
		// depend on which of those strings the resources fill.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.aboutUsFacebook).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.aboutUsLinkedIn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.aboutUsGooglePlus).getVisibility());
	}

	@Test
	public void linkTapViewsItsUrl() {
		About58095 activity = Robolectric.buildActivity(About58095.class).setup().get();
		activity.findViewById(R.id.aboutUsWebsite).performClick();
		// The click's intent is recorded by the shadow, not launched, and getNextStartedActivity
		// hands it back.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(activity.getString(R.string.About58095_website), started.getDataString());
	}
}
