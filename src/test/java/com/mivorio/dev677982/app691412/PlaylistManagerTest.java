/*
 * Runs the same check against the playlist manager service of each of the six screens, each named
 * Name_PlaylistManager. Before each test an empty playlist is saved and loaded. EXPAND is then
 * sent with the screen's track array resources, and the AudioService held by ServiceHost is
 * expected to end up with the files in order.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the six PlaylistManagers share, run through each of them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.mivorio.dev677982.app691412.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		// Each name gives one run of every test, labelled with that name.
		for (String screen : new String[] { "Audio214335", "Audio215235", "Audio326931", "Audio326940", "Audio326945", "Audio530826" }) {
			screens.add(new Object[] { screen });
		}
		return screens;
	}

	private final String screen;
	/** Audio326931's actions have no "action." part. */
	private final String actions;
	private final String file;
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceHost host;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		this.actions = "com.mivorio.dev677982.app691412." + screen + ".PlaylistManager." + (screen.equals("Audio326931") ? "" : "action.");
		this.file = screen + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		host = new ServiceHost();

		// The playlist that the screen starts with: its id and title, and no tracks yet.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(screen + "/playlist", screen).build()).save(context, file);
		Intent load = new Intent();
		load.putExtra(EXTRA + "FILENAME", file);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		handle("LOAD", load);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void handle(String action, Intent intent) {
		// Sets the action with the screen's prefix and an explicit class, for example
		// Audio214335_PlaylistManager. startService only records the intent, and host.run hands it
		// to the service's onHandleIntent.
		intent.setAction(actions + action).setClassName(context, getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
		context.startService(intent);
		host.run();
	}

	@Test
	public void expandHandsTheExpandedPlaylistToTheAudioService() {
		Intent expand = new Intent();
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// Resource names follow Name_track_kind, so TRACK_TYPES becomes for example
			// Audio214335_track_types; getIdentifier gives 0 when no such array exists.
			expand.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(screen + "_track_" + array.replace("TRACK_", "").toLowerCase(), "array", context.getPackageName()));
		}
		handle("EXPAND", expand);
		String[] files = context.getResources().getStringArray(expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
		Playlist playing = host.audioService.getPlaylist();
		// Compares the first three URLs, so each screen's files array is expected to hold exactly
		// three entries.
		assertEquals(Arrays.asList(files), Arrays.asList(playing.getUrl(0), playing.getUrl(1), playing.getUrl(2)));
	}
}
