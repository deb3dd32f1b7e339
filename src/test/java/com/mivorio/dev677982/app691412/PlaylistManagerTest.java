package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the six PlaylistManagers share, run through each of them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.mivorio.dev677982.app691412.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String screen : new String[] { "Audio214335", "Audio215235", "Audio326931", "Audio326940", "Audio326945", "Audio530826" }) {
			screens.add(new Object[] { screen });
		}
		return screens;
	}

	private final String screen;
	private final String prefix;
	/** Audio326931's actions have no "action." part. */
	private final String actions;
	private final String file;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private IntentService manager;
	private ServiceController<AudioService> audioService;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		this.prefix = "com.mivorio.dev677982.app691412." + screen + ".PlaylistManager.";
		this.actions = screen.equals("Audio326931") ? prefix : prefix + "action.";
		this.file = screen + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		audioService = Robolectric.buildService(AudioService.class).create();
		manager = Robolectric.buildService(Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").asSubclass(IntentService.class)).create().get();

		// The playlist that the screen starts with: its id and title, and no tracks yet.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(screen + "/playlist", screen).build()).save(context, file);
		Intent load = new Intent(actions + "LOAD");
		load.putExtra(EXTRA + "FILENAME", file);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals(List.of("broadcast.PLAYLIST_LOADED"), handle(load));
	}

	@After
	public void tearDown() {
		audioService.destroy();
	}

	private List<String> handle(Intent intent) throws Exception {
		broadcasts.clear();
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		ShadowLooper.idleMainLooper();
		List<String> actions = new ArrayList<>();
		for (Intent b : broadcasts) {
			actions.add(b.getAction().substring(prefix.length()));
		}
		return actions;
	}

	private Intent expandIntent() {
		Intent intent = new Intent(actions + "EXPAND");
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(screen + "_track_" + array.replace("TRACK_", "").toLowerCase(), "array", context.getPackageName()));
		}
		intent.putExtra(EXTRA + "FILENAME", file);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	@Test
	public void expandHandsTheExpandedPlaylistToTheAudioService() throws Exception {
		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), handle(expandIntent()));
		String[] files = context.getResources().getStringArray(expandIntent().getIntExtra(EXTRA + "FILES_RES_ID", 0));
		Playlist playing = audioService.get().getPlaylist();
		assertEquals(Arrays.asList(files), Arrays.asList(playing.getUrl(0), playing.getUrl(1), playing.getUrl(2)));
	}
}
