/*
 * IntentService, so requests are handled one at a time on its worker thread. Each request reads
 * the file named by its FILENAME extra into a fresh map, then sends the outcome as a local
 * broadcast.
 */
package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file's name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev677982.app691412.extra.FILENAME";
	/**
	 * Volatile because onDestroy, on the main thread, cancels the load running on the worker.
	 */
	private volatile CancelToken task;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		final CancelToken running = task;
		if (running != null) {
			running.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = new AudioCacheMap();
		String result = "LOADED";
		task = new CancelToken();
		try {
			map.loadFromFile(this, fileName, task);
			// A cancelled load is not registered.
			if (task.isCancelled()) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(fileName, map);
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		task = null;
		final Intent answer = new Intent("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, FILENAME among them, go back with the answer.
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
