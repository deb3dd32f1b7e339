package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen without player controls, run through the screen as the launcher
 * opens it.
 */
public abstract class AudioListScreenTest<T extends Activity> extends AudioScreenTest<T> {

	@Test
	public void tapPlaysTheTrack() {
		open();
		// Row 1 of the launcher's playlist is high_tone.wav.
		list().getChildAt(1).performClick();
		host.run();
		assertTrue(host.audioService.isPlaying());
		assertEquals("high_tone.wav", host.audioService.getCurrentItem().url);
	}

	@Test
	public void trackInfoWithNoTrackShowsTheFailureToast() {
		open();
		// Dialog 3 with no track picked must fall back to the failure toast.
		screen.showDialog(3);
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
