/*
 * Keeps a CacheItem for each URL key in insertion order: download state, progress, cached flag,
 * file name and temp path. The whole map is saved to and loaded from JSON in the app's private
 * files. Lookups never add items; setters add one on demand through item(), which names its file
 * by the key's MD5 and then trims. Trimming deletes the files of the oldest cached items until the
 * count is back within maxSize. Public methods lock on the map itself, and listeners hear of
 * status changes and deletions.
 */
package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: for each URL its CacheItem, with the files in one folder. Past its size the
 * oldest downloaded files are deleted.
 */
public class AudioCacheMap {

	/**
	 * Told of each file that the map deleted to stay within its size.
	 */
	public interface DeleteListener {
		/**
		 * from is the item's key, to its file path, result whether File.delete succeeded.
		 */
		void onDelete(String from, String to, boolean result);
	}

	/** The app's own folder on shared storage, which needs no permission. */
	private static final String DEFAULT_DIRECTORY = new File(Environment.getExternalStorageDirectory(),
			"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/AudioCache").getPath();

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public StatusListener itemListener;
	public DeleteListener deleteListener;
	/**
	 * A count of items, not bytes: trim compares it with items.size().
	 */
	private final int maxSize;
	private String directory = DEFAULT_DIRECTORY;
	/**
	 * LinkedHashMap keeps insertion order, so trim meets the oldest keys first.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCacheSize(), null);
	}

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		// An unknown key gets CacheItem.empty() and is not added.
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// The key's MD5 gives a file name that is the same for the same URL.
			item.fileName = md5(key);
			items.put(key, item);
			// Trimming follows each insert, so the count is checked as the map grows.
			trim();
		}
		return item;
	}

	/**
	 * Deletes the files of the oldest downloaded items while the map holds more than its size.
	 */
	private void trim() {
		final Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
		int excess = items.size() - maxSize;
		// Items not cached are skipped, so the map can stay above maxSize. Example: maxSize 2 and
		// three items, the first not cached and the second cached: excess is 1, the first is
		// skipped and the second's file deleted.
		while (excess > 0 && entries.hasNext()) {
			final Map.Entry<String, CacheItem> entry = entries.next();
			if (entry.getValue().cached) {
				final String path = new File(directory, entry.getValue().fileName).getPath();
				final boolean deleted = new File(path).delete();
				// Removed through the iterator, as the loop is still walking the map; the entry
				// goes even if the delete failed.
				entries.remove();
				--excess;
				if (deleteListener != null) {
					deleteListener.onDelete(entry.getKey(), path, deleted);
				}
			}
		}
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	public synchronized CacheItem.DownloadState getStatus(String key) {
		return getItem(key).state;
	}

	public void setStatus(String key, CacheItem.DownloadState state) {
		synchronized (this) {
			item(key).state = state;
		}
		// Called after the lock is released, so the listener runs without holding the map.
		if (itemListener != null) {
			itemListener.onStatusChanged(key, state);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgressStatus(String key, int progress, CacheItem.DownloadState state) {
		setProgress(key, progress);
		setStatus(key, state);
	}

	public synchronized void setFlag(String key, boolean cached) {
		item(key).cached = cached;
	}

	/**
	 * Records the item's file, which lies in the cache folder.
	 */
	public synchronized void setPath(String key, String path) {
		// Only the name is kept; getFilePath joins it with the current directory.
		item(key).fileName = new File(path).getName();
	}

	/**
	 * The item's file in the folder; a new item's name is made from the URL's MD5.
	 */
	public synchronized String getFilePath(String key) {
		final CacheItem item = items.get(key);
		// Adds no item: an unknown key still gets its MD5 name.
		return new File(directory, item != null ? item.fileName : md5(key)).getPath();
	}

	public synchronized String createTempPath(String key) {
		return getFilePath(key) + ".part";
	}

	public synchronized void setTempPath(String key, String tempPath) {
		item(key).tempPath = tempPath;
	}

	public synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	/**
	 * Adds the items of the other map that this one lacks.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					// Existing keys win; the added values are the other map's CacheItem objects
					// themselves.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
		trim();
	}

	private static String md5(String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// %032x pads with leading zeros, so the name is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws java.io.FileNotFoundException when the file does not exist
	 */
	public void loadFromFile(Context context, String fileName, CancelToken task) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
			final byte[] buffer = new byte[8192];
			// Stops at end of file or on cancel; a cancelled read leaves only the bytes read so
			// far for the parse below.
			for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
				bytes.write(buffer, 0, n);
			}
		}
		try {
			final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
			final JSONArray list = json.getJSONArray("items");
			synchronized (this) {
				directory = json.getString("directory");
				for (int i = 0; i < list.length() && !task.isCancelled(); i++) {
					final JSONObject entry = list.getJSONObject(i);
					// item() creates the entry if needed and may trim while loading.
					final CacheItem item = item(entry.getString("key"));
					item.fileName = entry.getString("fileName");
					item.tempPath = entry.getString("tempPath");
					item.cached = entry.getBoolean("cached");
					item.progress = entry.getInt("progress");
					item.state = CacheItem.DownloadState.valueOf(entry.getString("state"));
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			// Bad JSON or an unknown state name becomes an IOException; a missing file already
			// threw FileNotFoundException above.
			throw new IOException("Not an audio cache: " + fileName, e);
		}
	}

	public void saveToFile(Context context, String fileName, CancelToken task) throws IOException {
		final JSONObject json = new JSONObject();
		try {
			final JSONArray list = new JSONArray();
			// The JSON is built under the lock and written after it, so file output does not hold
			// the map.
			synchronized (this) {
				json.put("directory", directory);
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					final CacheItem item = entry.getValue();
					list.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName).put("tempPath", item.tempPath)
							.put("cached", item.cached).put("progress", item.progress).put("state", item.state.name()));
				}
			}
			json.put("items", list);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// A cancelled save returns before opening the file, leaving any earlier file as it was.
		if (task.isCancelled()) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
