/*
 * Runs the shared list-screen tests against Audio326931, whose track-info flag is trackInfoReady
 * rather than showingTrackInfo.
 */
package com.mivorio.dev677982.app691412;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio326931Test extends AudioListScreenTest<Audio326931> {

	@Override
	Class<Audio326931> screenClass() {
		return Audio326931.class;
	}

	@Override
	boolean showingTrackInfo() {
		return screen.trackInfoReady;
	}

	@Override
	void clearTrackInfo() {
		screen.removeDialog(2);
	}
}
