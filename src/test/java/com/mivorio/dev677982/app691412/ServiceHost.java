package com.mivorio.dev677982.app691412;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the app's services inside Robolectric: binds AudioService and runs each
 * service that the app starts, until none is left.
 */
final class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

	ServiceHost() {
		// Binding AudioService hands out this instance's binder, so tests see the same service the
		// app binds to.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	void run() {
		ShadowLooper.idleMainLooper();
		// Idling after each start lets a service's work start further services; the loop ends when
		// none is queued.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			final String name = next.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// Every start gets flags 0 and start id 1.
				audioService.onStartCommand(next, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(next, 0, 1);
			} else {
				try {
					// Any other started service must be an IntentService, or asSubclass throws
					// ClassCastException; each intent gets a new instance.
					final Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
					final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					// onHandleIntent runs on this thread, so its work is done when invoke returns.
					handle.invoke(Robolectric.buildService(type, next).create().get(), next);
				} catch (ReflectiveOperationException e) {
					// Fails the test instead of skipping the intent.
					throw new AssertionError(e);
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Taps the screen's tile on the launcher and starts the activity that the tap asks for.
	 */
	<T extends Activity> T openFromLauncher(Class<T> screen) {
		final Dashboard691412 launcher = Robolectric.buildActivity(Dashboard691412.class).setup().get();
		ShadowLooper.idleMainLooper();
		// The tile's adapter position is taken to be the screen's index in getActivityClasses().
		final int tile = Arrays.asList(launcher.getActivityClasses()).indexOf(screen.getSimpleName());
		final RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a position that is not laid out, hence
		// the scroll and idle first.
		grid.scrollToPosition(tile);
		ShadowLooper.idleMainLooper();
		grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
		final T activity = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup().get();
		run();
		return activity;
	}

	/**
	 * Saves a playlist of the screen, with its live stream at the given URL, where the screen
	 * loads it from.
	 */
	static void savePlaylist(String screen, String streamUrl) throws java.io.IOException {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist", screen)
				.addTracks(new String[] { "low_tone.wav", "high_tone.wav", streamUrl }, new String[] { "Low tone", "High tone", "Radio" },
						new String[] { "330 Hz", "660 Hz", "Live" }, new String[] { "asset", "asset", "stream" });
		new Playlist.PlaylistLoader(builder.build()).save(RuntimeEnvironment.getApplication(), screen + "_playlist.json");
	}

	/**
	 * A stream server's status page (7.html) on 127.0.0.1, with the given figures.
	 */
	static HttpServer statusPage(String figures) throws java.io.IOException {
		return statusPage(exchange -> {
			// The Content-Length is the byte count of the page in the platform charset.
			final byte[] page = ("<html><body>" + figures + "</body></html>").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
	}

	/**
	 * A stream server on 127.0.0.1 whose status page (7.html) the handler answers.
	 */
	static HttpServer statusPage(HttpHandler page) throws java.io.IOException {
		// Port 0 lets the system pick a free port; callers read it from getAddress().getPort().
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", page);
		server.start();
		return server;
	}

	/**
	 * Runs the main looper until the condition holds, for work that ends on a background thread.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; it returns without failing when the condition
		// never holds, so callers must check it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	void stop() {
		// Only the two shared services are destroyed; the IntentServices made in run() are not.
		audioService.onDestroy();
		cacheService.onDestroy();
	}
}
