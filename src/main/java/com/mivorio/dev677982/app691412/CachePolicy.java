package com.mivorio.dev677982.app691412;

import android.os.Environment;

public final class CachePolicy {
	private CachePolicy() {
	}

	/**
	 * Cached files are used, and kept flagged as cached, only while their folder can be read.
	 */
	public static boolean isCachingEnabled() {
		return isStorageAvailable();
	}

	/**
	 * Tracks left queued for download are queued again only while the folder can be written.
	 */
	public static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}

	/**
	 * The cache folder lies on shared storage, which must be mounted.
	 */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts. A read-only mount gives false, which turns off both caching
		// and auto-download.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
