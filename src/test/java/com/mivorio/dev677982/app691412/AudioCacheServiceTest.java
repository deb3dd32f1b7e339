/*
 * Tests the audio cache against a local HTTP server on a free port. It covers downloads that
 * succeed, repeat, fail or are cancelled, deletion, the updater's error reply, and saving and
 * reloading the cache map. Every outcome is read from local broadcasts, which the receiver records
 * with the package prefix cut off. setUp builds a new ServiceHost for each test, and tearDown
 * stops it together with the receiver and the server, so no test sees another test's downloads or
 * broadcasts.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.mivorio.dev677982.app691412.";
	/**
	 * A body of 5000 bytes. Only its length and a byte-for-byte match with the written file are
	 * checked.
	 */
	private static final byte[] AUDIO = new byte[5000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * requested opens once /slow.wav has flushed its first 1000 bytes. proceed holds back the
	 * remaining 4000 until the test has sent CANCEL, so the download is surely in flight when it
	 * is cancelled.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch proceed = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceHost host;
	private AudioCacheService service;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring(P.length()));
		}
	};

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and base is built from the port that was
		// chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// Declares the full 5000-byte length, so the client expects the whole body.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, 1000);
				out.flush();
				requested.countDown();
				// Waits at most 5 seconds, so the handler still finishes if the test never opens
				// proceed.
				proceed.await(5, TimeUnit.SECONDS);
				out.write(AUDIO, 1000, AUDIO.length - 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// An HTML reply, which the cache is expected to refuse as a type it does not accept.
		server.createContext("/page", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<p/>".getBytes());
			}
		});
		server.createContext("/broken", exchange -> {
			// A 500 status with length -1, meaning no body follows.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// Records the six cache outcomes plus the downloader's cancel and the updater's error.
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED" }) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "AudioCacheUpdater.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		host = new ServiceHost();
		service = host.cacheService;
	}

	@After
	public void tearDown() {
		host.stop();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	/**
	 * Sends one cache action through onStartCommand and then calls host.run. FILENAME names the
	 * cache file, and null for FROM_URI is passed by the actions that need no URL.
	 */
	private void start(String action, String uri) {
		Intent intent = new Intent(P + "AudioCache.action." + action);
		intent.putExtra(P + "extra.FROM_URI", uri);
		intent.putExtra(P + "extra.FILENAME", "audio_cache.json");
		service.onStartCommand(intent, 0, 1);
		host.run();
	}

	@Test
	public void downloadWritesTheFileOnceAndDeleteRemovesIt() throws Exception {
		String url = base + "/track.wav";
		start("DOWNLOAD", url);
		assertEquals(List.of("AudioCache.broadcast.DOWNLOADED"), broadcasts);
		// getFilePath gives the URL's place inside the cache directory, which the next line
		// checks.
		File file = new File(service.getFilePath(url));
		assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(url).state);

		broadcasts.clear();
		// A second DOWNLOAD of the same URL finds it cached, answers ALREADY_IN_CACHE and leaves
		// the foreground.
		start("DOWNLOAD", url);
		assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), broadcasts);
		assertTrue(shadowOf(service).isForegroundStopped());

		broadcasts.clear();
		start("DELETE", url);
		// DELETE answers after host.run returns, so the test polls for up to 500 × 10 ms = 5 s,
		// idling the main looper on each pass.
		for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(List.of("AudioCache.broadcast.DELETED"), broadcasts);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void serverErrorOrUnacceptableTypeLeavesNoFile() {
		// Both the 500 reply and the HTML page must end in ERROR, with no file on disk and the
		// item marked ERROR.
		for (String path : new String[] { "/broken", "/page" }) {
			broadcasts.clear();
			String url = base + path;
			start("DOWNLOAD", url);
			assertEquals(List.of("AudioCache.broadcast.ERROR"), broadcasts);
			assertFalse(new File(service.getFilePath(url)).exists());
			assertEquals(CacheItem.DownloadState.ERROR, service.getItem(url).state);
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = base + "/slow.wav";
		File target = new File(app.getCacheDir(), "slow.wav");
		Intent download = new Intent(app, FileDownloader.class);
		download.putExtra(P + "extra.FROM_URI", url);
		download.putExtra(P + "extra.TO_PATH", target.getPath());
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		// The downloader runs on its own thread because /slow.wav blocks. The test waits on
		// requested to know that the body has begun arriving.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		assertTrue(requested.await(5, TimeUnit.SECONDS));

		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
		cancel.putExtra(P + "extra.FROM_URI", url);
		// CANCEL for this URL arrives while the worker is still inside onHandleIntent. proceed
		// opens only afterwards, so the cancel meets a download in progress and the partial file
		// must be gone.
		downloader.onStartCommand(cancel, 0, 2);
		proceed.countDown();
		worker.join(5000);
		ShadowLooper.idleMainLooper();
		assertTrue(broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
		assertFalse(target.exists());

		// The download queued after the cancelled one still runs.
		broadcasts.clear();
		File next = new File(app.getCacheDir(), "track.wav");
		Intent queued = new Intent(app, FileDownloader.class);
		queued.putExtra(P + "extra.FROM_URI", base + "/track.wav");
		queued.putExtra(P + "extra.TO_PATH", next.getPath());
		// The same downloader instance is used, so the earlier cancel must not carry over to this
		// URL.
		downloader.onHandleIntent(queued);
		ShadowLooper.idleMainLooper();
		// A successful direct download sends none of the recorded actions, so the list stays
		// empty.
		assertEquals(List.of(), broadcasts);
		assertTrue(next.exists());
	}

	@Test
	public void updaterReportsARequestWithoutExtrasAsAnError() {
		AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
		// SET_DOWNLOADED without its extras answers with the updater's ERROR broadcast.
		updater.onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED"));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("AudioCacheUpdater.broadcast.ERROR"), broadcasts);
	}

	@Test
	public void saveCacheThenLoadCacheGivesBackTheMap() {
		String url = base + "/track.wav";
		// What the service holds before the first cache is chosen goes into that cache.
		service.setItemProgressStatus(url, 40, CacheItem.DownloadState.PAUSED);
		service.selectCache("audio_cache.json");
		host.run();
		// The flag set here is checked again through isCached after the reload.
		service.setItemFlag(url, true);
		CacheItem before = service.getItem(url);

		start("SAVE_CACHE", null);
		assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));
		// registerCache is called with null so that LOAD_CACHE has to build the item again.
		// assertNotSame then checks that it did.
		AudioCacheService.registerCache("audio_cache.json", null);

		broadcasts.clear();
		start("LOAD_CACHE", null);
		assertEquals(List.of("AudioCache.broadcast.LOADED"), broadcasts);
		CacheItem after = service.getItem(url);
		assertNotSame(before, after);
		assertEquals(CacheItem.DownloadState.PAUSED, after.state);
		// The reloaded item keeps the PAUSED state and progress 40 that were set before the cache
		// was chosen.
		assertEquals(40, after.progress);
		assertTrue(service.isCached(url));
	}
}
