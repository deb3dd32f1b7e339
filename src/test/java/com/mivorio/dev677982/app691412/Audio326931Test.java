package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio326931Test extends AudioScreenTest<Audio326931> {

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

	@Test
	public void trackInfoWithNoTrackShowsTheFailureToast() {
		open();
		screen.showDialog(3);
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
