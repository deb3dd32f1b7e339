package com.mivorio.dev677982.app691412;

/**
 * The state of a PlaylistManager's last request, kept in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/**
	 * A load ends in FRESH, STALE or NOT_FOUND depending on the saved file and its maximum age.
	 */
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
