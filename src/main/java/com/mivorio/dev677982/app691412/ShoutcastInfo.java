package com.mivorio.dev677982.app691412;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures of a live stream's server status page (7.html): listeners, stream status, bitrate
 * and the song playing.
 */
public class ShoutcastInfo {
	/**
	 * empty() always returns this one object: all zeros with an empty title.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
	/** The body of 7.html: current,status,peak,max,unique,bitrate,song title. */
	private static final Pattern STATUS = Pattern.compile("<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for no figures.
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * The figures of a status page, or null when the page holds none.
	 */
	static ShoutcastInfo parse(String html) {
		// find, not matches, so the figures may sit anywhere in the page. Tags are
		// case-insensitive, the title may span lines, and trailing spaces are trimmed.
		final Matcher m = STATUS.matcher(html);
		if (!m.find()) {
			return null;
		}
		// <body>12,1,40,100,30,128,Song</body> gives 12 current listeners, status 1, bitrate 128
		// and title Song. A figure above 2147483647 makes parseInt throw.
		return new ShoutcastInfo(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), m.group(7));
	}

	/**
	 * The title of the song on air.
	 */
	public String getName() {
		return songTitle;
	}
}
