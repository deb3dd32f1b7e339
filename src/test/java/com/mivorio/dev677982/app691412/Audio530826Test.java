/*
 * Runs the shared player-screen tests against Audio530826. The overrides give the screen class and
 * say how its track info is read and cleared.
 */
package com.mivorio.dev677982.app691412;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio530826Test extends AudioPlayerScreenTest<Audio530826> {

	@Override
	Class<Audio530826> screenClass() {
		return Audio530826.class;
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
