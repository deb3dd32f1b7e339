/*
 * Keeps one in-memory audio cache map, starts the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services to do the work, and turns their local broadcasts
 * back into its own AudioCache broadcasts. Clients call methods such as downloadFile, selectCache
 * and deleteCache through the binder, or send actions to onStartCommand. The four inner receivers
 * registered in onCreate apply the helper services' results to the current map. A static registry
 * shares maps by cache file name with the helpers, and a counter of active downloads keeps the
 * service in the foreground until every counted download has ended. A change time and a save time
 * together decide whether the map still needs saving.
 */
package com.mivorio.dev677982.app691412;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
	/**
	 * Keyed by cache file name and created on the first registerCache call, so getCache returns
	 * null until something has been registered. ConcurrentHashMap rejects null keys and values,
	 * which is why registerCache removes the entry instead of storing a null cache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Stamped by itemListener on every item status change and after a load or merge.
	 * hasPendingChanges compares it with lastSaveTime: a change at 2000 ms after a save at 1500 ms
	 * makes the map dirty.
	 */
	private long lastChangeTime;
	/**
	 * Taken when the saver's SAVED broadcast arrives for savingFileName, not when the save was
	 * started.
	 */
	private long lastSaveTime;
	/**
	 * Empty until a cache file is chosen. selectCache treats empty as "no file yet" and then keeps
	 * the items already in memory.
	 */
	private String currentFileName = "";
	private String pendingFileName = "";

	/**
	 * Holds the URIs this service has counted in activeDownloads. It is created on demand and set
	 * back to null when it empties, so isDownloading has to allow for null.
	 */
	private Set<String> pendingUrls;

	/**
	 * Name of the load or save last started, reset to "" when its result broadcast arrives.
	 * startLoader and startSaver refuse to start the same name again while it is set, and the
	 * receivers drop results for any other name.
	 */
	private String loadingFileName;
	private String savingFileName;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private StatusListener statusListener;

	LocalBroadcastManager broadcastManager;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Passed to every map this service creates or adopts, so that a delete done inside the map is
	 * reported either as a DELETED broadcast or as an ERROR broadcast with a readable message.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String from, String to, boolean result) {
			if (result) {
				broadcastDeleted(from, to);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};

	/**
	 * Built at construction. onCreate attaches itemListener to it and replaces it if it is null or
	 * AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);

	/**
	 * Each status change marks the cache dirty through lastChangeTime before anything is
	 * broadcast, so a later saveIfChanged or ONLY_IF_CHANGED save picks it up. The status travels
	 * as the enum's name() string.
	 */
	private StatusListener itemListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String item, CacheItem.DownloadState status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev677982.app691412.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev677982.app691412.extra.FILE", item);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(item, status);
			}
		}
	};

	/**
	 * Number of downloads still owing a finishDownload call. It is never allowed below zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private void showForegroundNotification(Notification notification) {
		// Every call raises the count, including calls from downloadFile that return early because
		// the file is already cached; finishDownload lowers it again, for those at once, and only
		// leaves the foreground once it reaches zero.
		++activeDownloads;
		// Uses the same notification id that the PROGRESS handler later passes to notify, so
		// progress updates replace this notification instead of adding another.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Runs when a download finished for a cache file other than the current one, so that file can
	 * record the key and path. All three strings must be non-empty or nothing starts. The
	 * downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and the three
	 * values are put after them, so those three override any copied extras with the same keys.
	 */
	private void startUpdater(String filename, String key, String filepath, Intent intent) {
		if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filepath != null
				&& !filepath.isEmpty()) {
			Intent update = new Intent("com.mivorio.dev677982.app691412.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				update.putExtras(intent.getExtras());
			}
			update.putExtra("com.mivorio.dev677982.app691412.extra.AUDIO_CACHE_FILENAME", filename);
			update.putExtra("com.mivorio.dev677982.app691412.extra.KEY", key);
			update.putExtra("com.mivorio.dev677982.app691412.extra.PATH", filepath);
			ContextCompat.startForegroundService(this, update);
		}
	}

	/**
	 * A null or empty name is ignored. A null cache unregisters the name, and any other cache
	 * replaces the map previously stored under it.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or for a name that was
	 * never registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry != null) {
				cache = cacheRegistry.get(fileName);
			}
		}
		return cache;
	}

	/**
	 * Stores a persistent flag under "notfound_" plus the name in this service's private
	 * preferences. apply() writes it in the background, but later reads in this process already
	 * see it. mergeAndDeleteCache reads the flag to avoid asking the loader for that file again.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + fileName, true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * Skipped while a save of the same name is still running. The intent carries only the file
	 * name, so the map is registered under that name first, where the saver can find it.
	 * savingFileName is set before the start so that the saver's result broadcasts can be matched.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(fileName, cache);
			intent.putExtra("com.mivorio.dev677982.app691412.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void switchCacheFile(String fileName, boolean saveLastCache) {
		// A cache already in the registry is reused and only rewired to this service's listeners;
		// otherwise the cache is registered at once, and merged into the loader's result when that
		// arrives. That is the in-memory cache when asked to keep it, else a fresh empty one.
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache == null) {
			if (!saveLastCache || currentCache == null) {
				currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
			}
			currentCache.itemListener = itemListener;
			AudioCacheService.registerCache(fileName, currentCache);
			// The LOADED handler acts only if currentFileName still equals this name when the
			// result arrives, which is why currentFileName is assigned below in every branch.
			startLoader(fileName);
		} else {
			cache.deleteListener = mapListener;
			cache.itemListener = itemListener;
			if (saveLastCache && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = fileName;
	}

	/**
	 * Reads the flag written by markFileNotFound. It is false for a null or empty name and for any
	 * name never marked.
	 */
	private static boolean isFileNotFound(Context context, String fileName) {
		boolean notFound = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return notFound;
	}

	/**
	 * Merge another audio cache file into the current cache. The old cache will be deleted when
	 * done.
	 */
	private boolean mergeIntoCurrent(String otherFileName) {
		boolean result = false;
		if (otherFileName != null && otherFileName.length() > 0 && !otherFileName.equals(currentFileName)) {
			// Works only on a map already registered under otherFileName. If there is none,
			// nothing changes and false is returned.
			AudioCacheMap cache = getCache(otherFileName);
			if (cache != null) {
				if (cache != null) {
					cache.deleteListener = mapListener;
					cache.itemListener = itemListener;
					if (cache != currentCache && currentCache != null) {
						cache.mergeFrom(currentCache);
					}
					currentCache = cache;
					// The adopted map replaces the entry under the current file name, so later
					// saves write the merged result to the current file.
					AudioCacheService.registerCache(currentFileName, currentCache);
				}
				// getFileStreamPath resolves the bare name inside the app's private files
				// directory, where the cache files are kept.
				File oldCacheFile = getFileStreamPath(otherFileName);
				String oldCacheFilePath = oldCacheFile.getAbsolutePath();
				if (oldCacheFile.exists()) {
					FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleted(boolean result) {
							// Nothing to do once the old cache file is deleted
						}
					});
					fd.execute(oldCacheFilePath);
				}
				// Marking the name stops mergeAndDeleteCache from asking the loader for the
				// deleted file again. The registry entry is removed too, so getCache no longer
				// returns the adopted map under the old name.
				AudioCacheService.markFileNotFound(this, otherFileName);
				if (otherFileName != null && otherFileName.length() > 0) {
					if (cacheRegistry != null) {
						cacheRegistry.remove(otherFileName);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Starts a save of the current map under currentFileName only when a status change is newer
	 * than the last completed save.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	}
	
	/**
	 * Setting the set back to null when it empties keeps the "null means nothing pending" rule
	 * that isDownloading and trackPendingDownload rely on.
	 */
	private void removePendingUrl(String url) {
		if (pendingUrls != null) {
			pendingUrls.remove(url);
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	/**
	 * The clamp at zero absorbs extra calls, for example when the downloader and the updater both
	 * report on the same URL. When the last counted download ends, the map is saved if it is
	 * dirty, and stopForeground(true) also removes the download notification.
	 */
	private void finishDownload() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Used to show just the file name as the progress notification text.
	 */
	private static String getFileName(final String filePath) {
		String s = filePath;
		if (s == null) {
			s = "";
		} else {
			int slashIndex = s.lastIndexOf('/');
			if (slashIndex < 0) {
				slashIndex = s.lastIndexOf('\\');
			}
			if (slashIndex >= 0) {
				// Only the text after the last separator is kept; "/a/b/song.mp3" gives "song.mp3".
				// A '/' anywhere wins over a backslash.
				s = s.substring(slashIndex + 1);
			}
		}
		return s;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, rather than onBind, when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Gives bound clients a LocalBinder holding this instance, through which they call the
		// public methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the receivers below are registered, and before any broadcast helper
		// or receiver runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Must match the channel id given to the NotificationCompat.Builder in
			// getNotificationBuilder. On Android O and later, a notification posted to a channel
			// that does not exist is not shown.
			final String CHANNEL_ID = "audio_cache";
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
		}
		currentCache.itemListener = itemListener;
		// The null checks mean each receiver is registered once per service instance. onDestroy
		// unregisters them and sets them back to null.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app691412.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.ERROR");
			// A broadcast matches only if every category it carries is listed in the filter. The
			// helpers' broadcasts are expected to carry CATEGORY_DEFAULT, so the filter lists it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app691412.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev677982.app691412.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677982.app691412.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any save name left from before, so the first save request of any name is
				// accepted.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so that no late helper result reaches a map whose
		// listeners are about to be detached.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The dirty map is saved before the currentCache field is cleared. startSaver has
		// registered it, so the saver can still reach it through the registry.
		saveIfChanged();
		if (currentCache != null) {
			currentCache.itemListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * This setter and the three below do nothing once onDestroy has cleared currentCache.
	 */
	public final void setItemProgress(String item, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(item, progress);
		}
	}

	public final void setItemProgressStatus(String item, int progress, CacheItem.DownloadState status) {
		if (currentCache != null) {
			currentCache.setProgressStatus(item, progress, status);
		}
	}

	public final void setItemFlag(String item, boolean cached) {
		if (currentCache != null) {
			currentCache.setFlag(item, cached);
		}
	}

	public final void setItemStatus(String item, CacheItem.DownloadState status) {
		if (currentCache != null) {
			currentCache.setStatus(item, status);
		}
	}

	/**
	 * Each helper below builds a local broadcast with CATEGORY_DEFAULT. Callers pass the item's
	 * URI or key as the first argument, and it is sent in the FROM_URI or FILE extra.
	 */
	private void broadcastAlreadyInCache(String fileMD5, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", fileMD5);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fileMD5, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", fileMD5);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fileMD5, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", fileMD5);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileMD5, String message) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.FILE", fileMD5);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
	 * ERROR_MESSAGE, so receivers must accept an error that has no text.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/** Start loading cache file in the background. */
	final void startLoader(String fileName) {
		// The loader is started with startService, while the saver and updater are started as
		// foreground services. loadingFileName is set before the start, so the LOADED, CANCELLED
		// and error results can be matched against it.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev677982.app691412.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/** Save current state of cache. */
	private void saveCurrentCache() {
		// Saves whether or not anything changed, unlike saveIfChanged. selectCache relies on this
		// before switching away from a named file.
		AudioCacheService.registerCache(currentFileName, currentCache);
		startSaver(currentFileName, currentCache);
	}

	/** Check if cache is dirty. */
	private boolean hasPendingChanges() {
		// Example: a change at 1000 ms and a save at 900 ms give true; after a save at 1200 ms it
		// is false until the next change.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The builder is created once and shared, so each setContentText and setProgress
			// changes what later build() calls produce. downloadFile clears the text left by
			// earlier progress updates.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void trackPendingDownload(String url) {
		if (pendingUrls == null) {
			// ArraySet ignores duplicates, so tracking the same URI again, as the DOWNLOADING
			// handler does, leaves one entry.
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(url);
	}

	final boolean isDownloading(String url) {
		// Is false for a null URL and whenever nothing is pending.
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// A URI that is already pending returns true at once, without raising the foreground count
		// again.
		if (isDownloading(fromUri)) {
			return true;
		}
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			// A cache hit requires the file to be on disk. If the map marks it cached but the file
			// is missing, the code falls through and downloads it again. The overwrite flag skips
			// this check.
			if (!overwrite && currentCache.isCached(fromUri)) {
				String toPath = currentCache.getFilePath(fromUri);
				File download = new File(toPath);
				if (download.exists()) {
					currentCache.setStatus(fromUri, CacheItem.DownloadState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					finishDownload();
					return true;
				}
			}
			// Without available storage, nothing is queued and the method ends at the false path
			// below.
			if (CachePolicy.isStorageAvailable()) {
				currentCache.setStatus(fromUri, CacheItem.DownloadState.QUEUED);
				// The directory is created before the temp path is made and before the downloader
				// starts, so the download has somewhere to be written.
				File dstDir = new File(currentCache.getDirectory());
				dstDir.mkdirs();
				String tempPath = currentCache.createTempPath(fromUri);
				currentCache.setTempPath(fromUri, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev677982.app691412.extra.TO_PATH", currentCache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev677982.app691412.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", autoPlay);
				// Sending the cache file name lets the receiver tell whether a result belongs to
				// the current file or to one selected since. A result for another file is then
				// routed to the updater.
				intent.putExtra("com.mivorio.dev677982.app691412.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev677982.app691412.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				intent.putExtra("com.mivorio.dev677982.app691412.extra.OVERWRITE", false);
				// The downloader is told to refuse text/html responses, such as an error page
				// served in place of the audio.
				ArrayList<String> forbiddenMimeTypes = new ArrayList<String>();
				forbiddenMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev677982.app691412.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);
				startService(intent);
				// The URI is tracked after the downloader is started. The count raised at the top
				// is then owed one finishDownload call, which comes from a DOWNLOADED, CANCELLED
				// or ERROR result.
				trackPendingDownload(fromUri);
				return true;
			}
		}
		// False when there is no cache, the URI is null or empty, or storage is unavailable; the
		// foreground count raised above is lowered again.
		finishDownload();
		return false;
	}

	public final boolean download(String fromUri) {
		// Plain download that uses the cached copy if present and does not autoplay.
		return downloadFile(fromUri, false, false, null);
	}

	public final String getCacheDirectory() {
		// Returns "" when no map exists.
		String path = "";
		if (currentCache != null) {
			path = currentCache.getDirectory();
		}
		return path;
	}

	public final void cancelDownload(String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.DownloadState status = currentCache.getStatus(fromUri);
			// Only QUEUED or DOWNLOADING items are cancelled. The status and foreground count
			// change later, when the downloader's CANCELLED broadcast arrives.
			if (status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
				Intent cancel = new Intent("com.mivorio.dev677982.app691412.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", fromUri);
				cancel.putExtra("com.mivorio.dev677982.app691412.extra.TIMESTAMP", System.currentTimeMillis());
				cancel.putExtra("com.mivorio.dev677982.app691412.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true whenever the key is cached and storage is available, even though the real
	 * delete finishes later and reports through DELETED or ERROR. An uncached key, an empty key or
	 * no storage returns false.
	 */
	public final boolean deleteCache(final String key) {
		boolean result = false;
		if (currentCache != null && key != null && key.length() > 0) {
			if (CachePolicy.isStorageAvailable()) {
				if (currentCache.isCached(key)) {
					final String path = currentCache.getFilePath(key);
					if (path != null && path.length() > 0) {
						File dstDir = new File(path);
						if (dstDir.exists()) {
							// onDestroy may clear currentCache before the delete ends.
							final AudioCacheMap cache = currentCache;
							FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleted(boolean result) {
									if (result) {
										cache.setFlag(key, false);
										cache.setStatus(key, CacheItem.DownloadState.READY);
										broadcastDeleted(key, path);
									} else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							fd.execute(path);
						} else {
							// The file is already gone, so the entry is reset at once and no
							// DELETED broadcast is sent.
							currentCache.setFlag(key, false);
							currentCache.setStatus(key, CacheItem.DownloadState.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	public final CacheItem getItem(String key) {
		// When no map exists, the getters below fall back to CacheItem.empty(), false or "".
		CacheItem item;
		if (currentCache != null) {
			item = currentCache.getItem(key);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean hasItem(String key) {
		boolean result = false;
		if (currentCache != null) {
			result = currentCache.contains(key);
		}
		return result;
	}

	public final boolean isCached(String key) {
		boolean result = false;
		if (currentCache != null) {
			result = currentCache.isCached(key);
		}
		return result;
	}

	public final String getFilePath(String key) {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getFilePath(key);
		}
		return result;
	}

	public final String getTempPath(String key) {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getTempPath(key);
		}
		return result;
	}

	/** Merge and delete cache file in the background. */
	public final void mergeAndDeleteCache(String otherFileName) {
		// The loader reads the other file and reports with MERGE_AND_DELETE set. The LOADED
		// handler then calls mergeIntoCurrent. Names marked not found, and the current name
		// itself, are skipped.
		if (otherFileName.length() > 0) {
			if (!AudioCacheService.isFileNotFound(this, otherFileName) && !otherFileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev677982.app691412.extra.FILENAME", otherFileName);
				intent.putExtra("com.mivorio.dev677982.app691412.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	public final void selectCache(String fileName) {
		// Example: with currentFileName "" and a map holding items, selectCache("a") keeps those
		// items under "a". Calling it again with "a" does nothing. A later selectCache("b") first
		// saves "a", then switches to "b" with a fresh map, or reuses the map registered under
		// "b".
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCacheFile(fileName, true);
					return;
				}
				saveCurrentCache();
			}
			switchCacheFile(fileName, false);
		}
	}

	/**
	 * Results for a normal load apply only when the file is still current. Results with
	 * MERGE_AND_DELETE go to mergeIntoCurrent, or mark the file not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.MERGE_AND_DELETE",
							false);
					if (mergeAndDelete) {
						if (mergeIntoCurrent(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						if (fileName.equals(currentFileName)) {
							// switchCacheFile runs again with keep=true, so whatever map is now
							// registered under this name becomes current. When that map differs
							// from the in-memory one, the in-memory map is merged into it.
							switchCacheFile(fileName, true);
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.MERGE_AND_DELETE",
						false);
				if (mergeAndDelete) {
					// A missing merge source is remembered, so mergeAndDeleteCache will not ask
					// for it again. No error is broadcast for a merge.
					markFileNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev677982.app691412.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.MERGE_AND_DELETE",
						false);
				// Errors from a merge request are dropped. Only a failed normal load of the
				// pending name is reported.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Only results for the name in savingFileName are acted on, and each one clears savingFileName
	 * so a new save of that name can start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev677982.app691412.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only SAVED advances lastSaveTime. After CANCELLED or ERROR the map stays
					// dirty, so the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev677982.app691412.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(saved);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev677982.app691412.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev677982.app691412.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Results are applied when they belong to the current cache file, or when the current map
	 * already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.AUDIO_CACHE_FILENAME");
			// Compares the cache file name stored in the download request with the file current
			// now. It differs when selectCache switched files while the download ran.
			final boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
			if ("com.mivorio.dev677982.app691412.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.TO_PATH");
						currentCache.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);
						// Re-tracks the URI, so a download that was not started through
						// downloadFile is still stopped from being queued twice.
						trackPendingDownload(fromUri);
						Intent downloading = new Intent();
						downloading.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", fromUri);
						downloading.putExtra("com.mivorio.dev677982.app691412.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloading);
					}
				}
			}
			if ("com.mivorio.dev677982.app691412.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.TO_PATH");
						currentCache.setFlag(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoPlayPendingIntent = (PendingIntent) intent
									.getParcelableExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT");
							if (autoPlayPendingIntent != null) {
								try {
									autoPlayPendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Worked out before removePendingUrl, which would make isDownloading
						// false. finishDownload runs only if this service counted the download, or
						// if it belongs to the current file.
						boolean finished = isCurrent || isDownloading(fromUri);
						removePendingUrl(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (finished) {
							finishDownload();
						}
					}
					// A download for another cache file is also recorded in that file by the
					// updater, whether or not the current map holds the URI.
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.TO_PATH");
						startUpdater(fileName, fromUri, toPath, intent);
					}
				}
			} else if ("com.mivorio.dev677982.app691412.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev677982.app691412.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev677982.app691412.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.TO_PATH");
						String title = "";
						if (toPath != null) {
							title = AudioCacheService.getFileName(toPath);
						}
						// Byte counts are cast to int for the progress bar. When the total is
						// unknown it defaults to 0, and setProgress(0, 0, false) removes the bar,
						// leaving only the file name.
						notificationManager.notify(
								R.id.audio_download_notification, getNotificationBuilder().setContentText(title)
										.setProgress((int) totalBytes, (int) progressBytes, false).build());
					}
				}
			} else if ("com.mivorio.dev677982.app691412.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);
						// The status is updated in every case, but the foreground count is lowered
						// only for downloads this service counted, or for ones belonging to the
						// current file.
						if (isCurrent || isDownloading(fromUri)) {
							removePendingUrl(fromUri);
							finishDownload();
						}
					}
				}
			} else if ("com.mivorio.dev677982.app691412.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.DownloadState.ERROR);
						final String errorMessage = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE");
						// The downloader's message is passed on when it has one. Otherwise the
						// generic error without text is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent error = new Intent();
							error.setAction("com.mivorio.dev677982.app691412.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE", errorMessage);
							error.putExtra("com.mivorio.dev677982.app691412.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(error);
						} else {
							broadcastError();
						}
						if (isCurrent || isDownloading(fromUri)) {
							removePendingUrl(fromUri);
							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Reports on writes started by startUpdater. The foreground count is lowered only for URLs
	 * still tracked, so a download whose DOWNLOADED result already removed it is not counted down
	 * twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String itemURL =  intent.getStringExtra("com.mivorio.dev677982.app691412.extra.KEY");
				if (itemURL != null && itemURL.length() > 0) {
					final String filepath = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", false);
					// The autoplay extras reach here only if the updater passes on the extras that
					// startUpdater copied from the downloader.
					if (autoPlay) {
						PendingIntent autoPlayPendingIntent = (PendingIntent) intent
								.getParcelableExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT");
						if (autoPlayPendingIntent != null) {
							try {
								autoPlayPendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(itemURL)) {
						removePendingUrl(itemURL);
						broadcastDownloaded(itemURL, filepath);
						finishDownload();
					} else {
						broadcastDownloaded(itemURL, filepath);
					}
				}
			} else if ("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String itemURL =  intent.getStringExtra("com.mivorio.dev677982.app691412.extra.KEY");
				if (itemURL != null && itemURL.length() > 0) {
					if (isDownloading(itemURL)) {
						removePendingUrl(itemURL);
						finishDownload();
					}
				}
			} else if ("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String itemURL =  intent.getStringExtra("com.mivorio.dev677982.app691412.extra.KEY");
				if (itemURL != null && itemURL.length() > 0) {
					if (isDownloading(itemURL)) {
						removePendingUrl(itemURL);
						finishDownload();
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every action except SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE only starts the service.
		// START and SET_ITEM are handled the same way.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev677982.app691412.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev677982.app691412.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. Either way, the current
			// in-memory map is the one saved under that name.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// When ONLY_IF_CHANGED is true, the save is skipped unless a change is newer than the
			// last completed save.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasPendingChanges()) {
				startSaver(fileName, currentCache);
			}
		} else if (action.equals("com.mivorio.dev677982.app691412.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			startLoader(fileName);
		} else if (action.equals("com.mivorio.dev677982.app691412.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", false);
			PendingIntent autoPlayPendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoPlay, autoPlayPendingIntent);
		} else if (action.equals("com.mivorio.dev677982.app691412.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.FROM_URI");
			deleteCache(fromUri);
		}
		// START_NOT_STICKY means Android does not restart the service with a null intent after
		// killing it. Unfinished work is reported only through the helpers' own broadcasts.
		return START_NOT_STICKY;
	}
}
