/*
 * Drives Audio214335_PlaylistManager through onHandleIntent with EXPAND, LOAD, SAVE and CANCEL
 * intents. It checks the local broadcasts sent, the current playlist, the saved file and the
 * reported status. setUp registers one receiver for all five broadcast actions and resets the
 * static current playlist to an empty Tones list. handle clears the log, runs one intent and
 * returns its actions with the prefix cut off. Tests that need a saved file run an expand first,
 * because expanding with SAVE_AFTER_EXPANDING writes that file.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Audio214335_PlaylistManagerTest {
	/**
	 * The prefix of this manager's actions. Cutting it off leaves names such as
	 * broadcast.PLAYLIST_SAVED.
	 */
	private static final String PREFIX = "com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.";
	/**
	 * Extra keys use a shared prefix without the screen name, unlike the actions.
	 */
	private static final String EXTRA = "com.mivorio.dev677982.app691412.PlaylistManager.extra.";
	private static final String FILE = "Audio214335_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Whole intents are kept so that tests can read the STATUS extra of the first broadcast.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Audio214335_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only create() is run. Intents go straight to onHandleIntent, so each one is handled
		// synchronously on the test thread.
		manager = Robolectric.buildService(Audio214335_PlaylistManager.class).create().get();
		// A known empty playlist as the starting state, so a playlist left in the static field by
		// another test does not carry over.
		Audio214335_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio214335/playlist", "Tones").build());
	}

	private List<String> handle(Intent intent) {
		// Cleared first so that the result holds only this intent's broadcasts.
		broadcasts.clear();
		manager.onHandleIntent(intent);
		// LocalBroadcastManager queues to the main looper, so idling it delivers the broadcasts
		// before they are read.
		ShadowLooper.idleMainLooper();
		List<String> actions = new ArrayList<>();
		for (Intent b : broadcasts) {
			actions.add(b.getAction().substring(PREFIX.length()));
		}
		return actions;
	}

	private Intent expandIntent() {
		Intent intent = new Intent(PREFIX + "action.EXPAND");
		// The expand builds the tracks from these four resource arrays.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio214335_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio214335_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio214335_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio214335_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// Makes the expand also write FILE, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent loadIntent(long maxAge) {
		Intent intent = new Intent(PREFIX + "action.LOAD");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// A saved file older than this many milliseconds counts as stale.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	@Test
	public void expandBuildsTheTracksInOrderAndSavesThem() {
		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), handle(expandIntent()));
		Playlist expanded = Audio214335_PlaylistManager.getCurrentPlaylist();
		String[] files = context.getResources().getStringArray(R.array.Audio214335_track_files);
		// One track per entry of the files array, in the same order.
		assertEquals(files.length, expanded.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], expanded.getUrl(i));
		}
		// The third track is a stream, as the types array gives it.
		assertTrue(expanded.getItem(2).isStream());
		assertEquals("Audio214335", expanded.folder);
		assertTrue(context.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio214335_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void loadGivesBackTheSavedPlaylist() {
		handle(expandIntent());
		Playlist saved = Audio214335_PlaylistManager.getCurrentPlaylist();
		// Cleared so that the playlist LOAD makes current can only come from the file.
		Audio214335_PlaylistManager.setCurrentPlaylist(null);

		assertEquals(List.of("broadcast.PLAYLIST_LOADED"), handle(loadIntent(60000L)));
		Playlist loaded = Audio214335_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			AudioItem a = saved.getItem(i), b = loaded.getItem(i);
			// The four fields of each item are compared as one joined string.
			assertEquals(a.url + a.title + a.description + a.source, b.url + b.title + b.description + b.source);
		}
		// The file was written moments ago, well inside the 60000 ms limit, so the status is
		// FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio214335_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void loadOfAMissingOrStaleFileLoadsNothing() {
		// With no file yet, LOAD answers PLAYLIST_NOT_LOADED and gives NOT_FOUND as the reason.
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), handle(loadIntent(60000L)));
		assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		handle(expandIntent());
		File file = context.getFileStreamPath(FILE);
		// Back-dating the file by 120000 ms puts it past the 60000 ms limit. The same LOAD then
		// reports STALE and leaves no playlist current.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 120000L));
		Audio214335_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), handle(loadIntent(60000L)));
		assertEquals(PlaylistStatus.STALE.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio214335_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsAnExpand() {
		// CANCEL arrives through onStartCommand, as it would reach a running service, before the
		// expand is handled, so the expand ends early.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		assertFalse(handle(expandIntent()).contains("broadcast.PLAYLIST_EXPANDED"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The cancelled expand writes no file.
		assertFalse(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void saveWithoutAPlaylistReportsAnError() {
		Audio214335_PlaylistManager.setCurrentPlaylist(null);
		Intent save = new Intent(PREFIX + "action.SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		// SAVE with no current playlist has nothing to write, so it answers ERROR with
		// ERROR_SAVING as the status.
		assertEquals(List.of("broadcast.ERROR"), handle(save));
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
