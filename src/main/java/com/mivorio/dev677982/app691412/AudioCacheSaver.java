/*
 * Saves the AudioCacheMap registered with AudioCacheService under the intent's file name, one
 * intent at a time on the IntentService worker thread. It passes a CancelToken that onDestroy can
 * trip, and answers with a local broadcast whose action ends in SAVED, CANCELLED or ERROR and
 * carries the file name back. On Android O and later each start first puts the service in the
 * foreground.
 */
package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under a file name to that file and answers SAVED, CANCELLED
 * or ERROR. It is started in the foreground, so it shows the saving notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev677982.app691412.extra.FILENAME";
	/**
	 * Set only while saveToFile runs and volatile, because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile CancelToken task;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		final CancelToken running = task;
		if (running != null) {
			running.cancel();
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCache(fileName);
		// Stays ERROR when no map is registered under the name or the write throws an IOException.
		String result = "ERROR";
		if (map != null) {
			task = new CancelToken();
			try {
				map.saveToFile(this, fileName, task);
				// When saveToFile returns, the token alone decides between CANCELLED and SAVED.
				result = task.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			task = null;
		}
		final Intent answer = new Intent("com.mivorio.dev677982.app691412.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
