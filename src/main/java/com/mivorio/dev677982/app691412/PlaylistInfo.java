package com.mivorio.dev677982.app691412;

/**
 * The tags of a track's file.
 */
public class PlaylistInfo {
	public String title;
	public String artist;
	public String album;
	/**
	 * The year stays text, so no number parsing happens for it.
	 */
	public String year;
}
