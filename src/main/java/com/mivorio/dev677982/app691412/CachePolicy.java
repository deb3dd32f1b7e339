package com.mivorio.dev677982.app691412;

import android.os.Environment;

public final class CachePolicy {
	private CachePolicy() {
	}

	/**
	 * The cache folder lies on shared storage, which must be mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
