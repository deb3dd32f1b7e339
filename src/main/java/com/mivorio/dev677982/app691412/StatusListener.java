/*
 * A callback that receives an item string and that item's new download state.
 */
package com.mivorio.dev677982.app691412;

public interface StatusListener {
	void onStatusChanged(String item, CacheItem.DownloadState status);
}
