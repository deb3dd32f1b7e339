/*
 * Runs the shared player-screen tests against Audio326945. The overrides give the screen class and
 * say how its track info is read and cleared.
 */
package com.mivorio.dev677982.app691412;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio326945Test extends AudioPlayerScreenTest<Audio326945> {

	@Override
	Class<Audio326945> screenClass() {
		return Audio326945.class;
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
