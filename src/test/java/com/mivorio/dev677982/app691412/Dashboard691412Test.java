/*
 * Tests the launcher screen: its grid has one tile per entry, titled from the titles array. A
 * large tablet layout keeps its column count when the grid is detached and reattached. Tapping the
 * first two tiles or the share item starts the expected intents, which are read back from
 * Robolectric's record of started activities.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Dashboard691412Test {

	private Dashboard691412 launch() {
		Dashboard691412 activity = Robolectric.buildActivity(Dashboard691412.class).setup().get();
		// Lets the RecyclerView finish its layout so its children exist.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private RecyclerView grid(Dashboard691412 activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	@Test
	public void showsOneTitledTilePerEntry() {
		Dashboard691412 activity = launch();
		RecyclerView grid = grid(activity);
		String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
		// The tile count comes from the activity's class list and the titles from the resource
		// array, and both are expected to agree.
		assertEquals(activity.getActivityClasses().length, grid.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			// Scrolls each position into view first, because only laid-out tiles have a view
			// holder; otherwise findViewHolderForAdapterPosition returns null.
			grid.scrollToPosition(i);
			ShadowLooper.idleMainLooper();
			TextView title = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tile_title);
			assertEquals(titles[i], title.getText().toString());
		}
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge")
	public void largeScreenGridKeepsItsColumnCountWhenReattached() {
		RecyclerView grid = grid(launch());
		int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
		// Under the xlarge qualifier the grid is expected to use more than two columns.
		assertTrue(columns > 2);
		ViewGroup parent = (ViewGroup) grid.getParent();
		// Removing and adding the grid runs its detach and attach again, where a recomputed span
		// count would show.
		parent.removeView(grid);
		parent.addView(grid);
		ShadowLooper.idleMainLooper();
		assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void tapOnAboutStartsAboutScreen() {
		Dashboard691412 activity = launch();
		// Child 0 is the first laid-out tile, expected to open the About screen.
		grid(activity).getChildAt(0).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(About58095.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void tapOnEmailSendsTheEmailIntent() {
		Dashboard691412 activity = launch();
		grid(activity).getChildAt(1).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The email intent carries the address, subject and text from the Email24987 string
		// resources, with the address as a one-element array.
		assertArrayEquals(new String[] { activity.getString(R.string.Email24987_address) }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.Email24987_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.Email24987_text), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareItemStartsASendIntent() {
		Dashboard691412 activity = launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
	}
}
