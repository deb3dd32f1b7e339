package com.mivorio.dev677982.app691412;

/**
 * One URL of an AudioCacheMap: its file in the cache folder, whether it is downloaded, and its state.
 */
public class CacheItem {

	public enum DownloadState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One shared instance for every URL the cache lacks, so its public fields belong to every
	 * caller of empty().
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The file's name in the cache folder. */
	public String fileName = "";
	public String tempPath = "";
	/** True once the file holds the whole download. */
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
