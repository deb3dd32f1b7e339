package com.mivorio.dev677982.app691412;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio215235Test extends AudioPlayerScreenTest<Audio215235> {

	@Override
	Class<Audio215235> screenClass() {
		return Audio215235.class;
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
