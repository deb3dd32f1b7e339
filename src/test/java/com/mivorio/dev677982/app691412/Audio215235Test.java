/*
 * Runs the shared player-screen tests against Audio215235. It also checks that pressing play here,
 * while a track from Audio214335's list is paused, starts this screen's own track instead of
 * resuming the other one.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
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

	@Test
	public void playWhileAnotherListsTrackIsPausedPlaysThisListsTrack() {
		// Taps row 1 of the other screen and pauses it, so the audio service is holding a paused
		// high tone from another list.
		Audio214335 tones = host.openFromLauncher(Audio214335.class);
		((RecyclerView) tones.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.run();
		tones.findViewById(R.id.pause).performClick();
		host.run();
		open();
		// Play is expected to start low_tone.wav from this list, with the title shown both by the
		// service and on screen.
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals("low_tone.wav", host.audioService.getCurrentItem().url);
		assertEquals("Low tone", host.audioService.getTitle());
		assertEquals("Low tone", text(screen.getWindow().getDecorView(), R.id.track_title));
	}
}
