/*
 * Tests AudioService directly by feeding commands through onStartCommand and recording its local
 * broadcasts as short strings in events. Each test can then assert the exact sequence a command
 * produces. The playlist holds two asset tones and one URL whose data source is set to throw. The
 * tests cover play, pause, next, previous, the repeat modes at the end of a track, seeking and a
 * failing source.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev677982.app691412.";
	private static final String BROKEN = "http://127.0.0.1:9/broken.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the action prefix and appends any state extra, so a state broadcast carrying
			// Playing is recorded as STATE_CHANGED:Playing.
			String name = intent.getAction().substring((P + "broadcast.").length());
			String state = intent.getStringExtra(P + "extra.STATE");
			events.add(state != null ? name + ":" + state : name);
		}
	};
	private AudioService service;

	@Before
	public void setUp() {
		// Each source lasts 1000 ms with no preparation delay, which finishTrack relies on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Makes setting BROKEN as a data source throw, which gives the third track a failing
		// source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreachable"));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		// Broadcasts that carry the default category still match, since every category of an
		// intent must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// The arrays are files, titles, an empty descriptions array and track types; the third
		// track has type url.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio214335/playlist", "Tones")
				.addTracks(new String[] { "low_tone.wav", "high_tone.wav", BROKEN }, new String[] { "Low", "High", "Broken" },
						new String[0], new String[] { "asset", "asset", "url" });
		service.setPlaylist(builder.build());
	}

	@After
	public void tearDown() {
		// Destroys the service before unregistering, so broadcasts sent during shutdown would
		// still be recorded.
		service.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action);
		// A negative index leaves out the track extra, so the command applies to the current
		// track.
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		// Clearing before each command leaves events holding only that command's broadcasts.
		events.clear();
		service.onStartCommand(intent, 0, 1);
		// Runs the posted preparation and completion callbacks before the test reads events.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void playStartsTheTrackAndBroadcastsIt() {
		send(service.getPlayAction(), 1);
		// With a zero preparation delay, Preparing and Playing both arrive within one send.
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing", "POSITION_CHANGED"), events);
		assertTrue(service.isPlaying());
		assertEquals("high_tone.wav", service.getCurrentItem().url);
		assertEquals("High", service.getTitle());
		assertEquals(1000, service.getDuration());
	}

	@Test
	public void pauseThenPlayResumes() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertEquals(List.of("STATE_CHANGED:Paused"), events);
		send(service.getPlayAction(), -1);
		// Resuming is expected without TRACK_CHANGED or Preparing, since the same track stays
		// loaded.
		assertEquals(List.of("STATE_CHANGED:Playing", "POSITION_CHANGED"), events);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void nextPreviousAndTheEndOfTheLastTrackFollowTheRepeatMode() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("high_tone.wav", service.getCurrentItem().url);
		send(service.getPrevAction(), -1);
		assertEquals("low_tone.wav", service.getCurrentItem().url);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("low_tone.wav", service.getCurrentItem().url);
		assertTrue(service.isPlaying());

		// A fresh two-track playlist. Its last track is played, and the test expects playback to
		// stop at the end of it.
		service.setPlaylist(new Playlist.PlaylistBuilder("Audio214335/two", "Two").addTracks(new String[] { "low_tone.wav", "high_tone.wav" },
				new String[0], new String[0], new String[0]).build());
		send(service.getPlayAction(), 1);
		finishTrack();
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of track 1 wraps to track 0 and playback goes on.
		send(service.getPlayAction(), 1);
		finishTrack();
		assertEquals("low_tone.wav", service.getCurrentItem().url);
		assertTrue(service.isPlaying());
	}

	private static void finishTrack() {
		// Advances the clock by 1100 ms, past the 1000 ms duration, so the player's completion
		// fires.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void seekMovesThePosition() {
		send(service.getPlayAction(), 0);
		events.clear();
		service.seekTo(500);
		ShadowLooper.idleMainLooper();
		// At least 500, because the clock may run a little after the seek.
		assertTrue(service.getPosition() >= 500);
		assertEquals("POSITION_CHANGED", events.get(0));
	}

	@Test
	public void failingSourceBroadcastsAnErrorAndCountsIt() {
		send(service.getPlayAction(), 2);
		assertTrue(events.contains("ERROR"));
		// One failure is expected to leave startIndex at 1.
		assertEquals(1, service.startIndex);
		assertTrue(service.isStopped());
	}
}
