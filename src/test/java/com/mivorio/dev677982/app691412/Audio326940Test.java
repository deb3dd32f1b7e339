/*
 * Runs the shared list-screen tests against Audio326940. The overrides give the screen class and
 * say how its track info is read and cleared.
 */
package com.mivorio.dev677982.app691412;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio326940Test extends AudioListScreenTest<Audio326940> {

	@Override
	Class<Audio326940> screenClass() {
		return Audio326940.class;
	}

	@Override
	boolean showingTrackInfo() {
		return screen.showingTrackInfo;
	}

	@Override
	void clearTrackInfo() {
		screen.removeDialog(2);
	}
}
