/*
 * Shared tests for audio screens with player controls. Each subclass names the screen and says how
 * its track info is read and cleared. The tests tap list rows, buttons and menu items, call
 * host.run, and then check both the audio service and what the views show. They expect each list
 * to hold low_tone.wav at row 0, high_tone.wav at row 1 and a stream at row 2.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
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
		// 1:01 is the expected length of the high tone asset.
		assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_total));

		// Two seconds of main-looper time should move the position text to 0:02 and the seekbar,
		// counted in milliseconds, to at least 2000.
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
		// Refresh keeps index 1, so next moves to index 2, which is the stream.
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		click(R.id.next);
		assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
		assertTrue(host.audioService.getCurrentItem().isStream());
	}

	@Test
	public void reloadWithTheTracksInAnotherOrderStaysOnThePlayingTrack() throws Exception {
		open();
		list().getChildAt(1).performClick();
		host.run();
		String name = screenClass().getSimpleName();
		Playlist playing = host.audioService.getPlaylist();
		// Saves a playlist with the same id but only two tracks, high then low, into the screen's
		// playlist file. It then loads that file through the screen's PlaylistManager, whose class
		// name is the screen's name followed by _PlaylistManager.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(playing.id, playing.title).addTracks(new String[] { "high_tone.wav", "low_tone.wav" },
				new String[] { "High tone", "Low tone" }, new String[] { "660 Hz", "330 Hz" }, new String[] { "asset", "asset" }).build())
				.save(screen, name + "_playlist.json");
		screen.startService(new Intent("com.mivorio.dev677982.app691412." + name + ".PlaylistManager.action.LOAD", null, screen,
				Class.forName(screenClass().getName() + "_PlaylistManager"))
				.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
		host.run();
		// The playing high tone moved from index 1 to 0, and the service follows the track rather
		// than keeping the old index.
		assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals("high_tone.wav", host.audioService.getCurrentItem().url);
	}

	@Test
	public void rotationWhileTheInfoOfAnAssetTrackIsFetchedKeepsTheScreen() {
		ActivityController<T> before = Robolectric.buildActivity(screenClass()).setup();
		host.run();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		// A context item in group 6 starts fetching the info of an asset track. The activity is
		// then rebuilt from its saved state, as a rotation would do.
		before.get().onContextItemSelected(item);
		Bundle state = new Bundle();
		before.saveInstanceState(state);
		screen = Robolectric.buildActivity(screenClass()).setup(state).get();
		// Android shows the saved spinner again; Robolectric leaves that to the caller.
		screen.showDialog(3);
		host.run();
		// The rebuilt screen still lists all three tracks.
		assertEquals(3, list().getChildCount());
	}

	@Test
	public void shuffleAndRepeatChangeTheModesAndIcons() {
		open();
		list().getChildAt(0).performClick();
		host.run();
		// Shuffle switches to SHUFFLE and back to SEQUENTIAL. Repeat moves to ONE_TRACK and then
		// to ALL_TRACKS, and the repeat icon follows the mode.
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
		// The share item starts an ACTION_SEND whose text is "Listening to" followed by the title
		// of the playing track.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to High tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
