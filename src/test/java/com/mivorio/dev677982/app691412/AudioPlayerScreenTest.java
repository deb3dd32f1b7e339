package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of an audio screen with player controls, run through the screen as the launcher opens it.
 */
public abstract class AudioPlayerScreenTest<T extends Activity> extends AudioScreenTest<T> {

	@Test
	public void controlsFollowThePlayer() {
		open();
		list().getChildAt(1).performClick();
		host.run();
		assertTrue(host.audioService.isPlaying());
		assertEquals("high_tone.wav", host.audioService.getCurrentItem().url);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_total));

		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
		assertTrue(((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThePlayer() {
		open();
		list().getChildAt(0).performClick();
		host.run();
		click(R.id.next);
		assertEquals("high_tone.wav", host.audioService.getCurrentItem().url);
		click(R.id.prev);
		assertEquals("low_tone.wav", host.audioService.getCurrentItem().url);
	}

	@Test
	public void refreshKeepsThePlayingTrackSoNextGoesOnFromIt() {
		open();
		list().getChildAt(1).performClick();
		host.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		click(R.id.next);
		assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
		assertTrue(host.audioService.getCurrentItem().isStream());
	}

	@Test
	public void shuffleAndRepeatChangeTheModesAndIcons() {
		open();
		list().getChildAt(0).performClick();
		host.run();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
	}

	@Test
	public void shareSendsThePlayingTrack() {
		open();
		list().getChildAt(1).performClick();
		host.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to High tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
