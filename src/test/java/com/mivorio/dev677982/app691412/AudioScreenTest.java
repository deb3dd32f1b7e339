/*
 * Abstract base for tests of an audio screen: each test opens the screen by tapping its tile on
 * the launcher through ServiceHost, which also runs the services the screen starts. Subclasses
 * give the screen class and say how to detect and reset the track info dialog, which appears only
 * after background work. The tests check the track list against the screen's string arrays. They
 * also check the info dialog for a stream track and a local one, using a local HTTP server as the
 * stream's status page.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The jobs of an audio screen, run through the screen as the launcher opens it.
 */
public abstract class AudioScreenTest<T extends Activity> {
	/**
	 * Created fresh before each test and stopped after it, so services carry no state from one
	 * test to the next.
	 */
	ServiceHost host;
	T screen;

	abstract Class<T> screenClass();

	abstract boolean showingTrackInfo();

	abstract void clearTrackInfo();

	@Before
	public void setUp() {
		// Every media source reports a 61000 ms duration with no preparation delay, so playback
		// the screen starts is prepared at once instead of waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	void open() {
		screen = host.openFromLauncher(screenClass());
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void trackListShowsTheExpandedPlaylist() {
		open();
		String name = screenClass().getSimpleName();
		// Looks up the array named after the screen, for example Audio214335_track_titles, so one
		// test body serves every subclass.
		String[] titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
		assertEquals(titles.length, list().getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(list().getChildAt(i), R.id.track_row_title));
		}
		// Opening the screen is expected to have written the expanded playlist to app storage
		// under the screen's name.
		assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());
	}

	/**
	 * Hands the screen a context-menu item whose id is the track index, then polls the looper
	 * until the subclass sees the dialog. ServiceHost.await gives up after about 5 seconds without
	 * failing, so a missing dialog shows up in the caller's assertions.
	 */
	Dialog trackInfo(int index) throws InterruptedException {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		ServiceHost.await(this::showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsStreamFiguresOrTheTracksOwnText() throws Exception {
		// The page's first, fifth and sixth figures are expected as listeners, unique listeners
		// and bitrate, and its last field as the stream title.
		HttpServer server = ServiceHost.statusPage("7,1,9,100,5,128,Morning Show");
		try {
			// Saved before open() so the screen loads this playlist, whose third track points at
			// the local server's port.
			ServiceHost.savePlaylist(screenClass().getSimpleName(), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
			open();
			Dialog dialog = trackInfo(2);
			assertTrue(dialog.isShowing());
			assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).endsWith("Morning Show"));
			String figures = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
			assertTrue(figures, figures.contains("Listeners: 7 (5 unique)") && figures.contains("Bitrate: 128 kbit/s"));

			((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the dismissal from the OK button run before the dialog is reset.
			ShadowLooper.idleMainLooper();
			// Robolectric prepares a managed dialog only when it creates it.
			clearTrackInfo();
			// Track 0 is a plain asset, so the title comes from its own text and the stream
			// figures view is hidden.
			dialog = trackInfo(0);
			assertEquals("Low tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
			assertEquals(View.GONE, dialog.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			// Stopping with delay 0 frees the port even when an assertion above fails.
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfAStreamWhoseStatusPageFailsShowsTheTrackAndIsNotFetchedAgain() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		HttpServer server = ServiceHost.statusPage(exchange -> {
			fetches.incrementAndGet();
			// A length of -1 sends the 503 with no body, so the status fetch fails.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		try {
			ServiceHost.savePlaylist(screenClass().getSimpleName(), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
			open();
			Dialog dialog = trackInfo(2);
			assertTrue(dialog.isShowing());
			assertEquals("Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));

			((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			clearTrackInfo();
			// A second request for the same stream's info must not reach the server again: the
			// fetch count stays at one.
			assertTrue(trackInfo(2).isShowing());
			assertEquals(1, fetches.get());
		} finally {
			server.stop(0);
		}
	}
}
