package com.mivorio.dev677982.app691412;

/**
 * One URL of an AudioCacheMap: where its file is, whether it is downloaded, and its state.
 */
public class CacheItem {

	public enum DownloadState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public String path = "";
	public String tempPath = "";
	/** True once the file at path holds the whole download. */
	public boolean cached;
	public int progress;
	public DownloadState state = DownloadState.NONE;

	/**
	 * The item of a URL that the cache does not hold.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
