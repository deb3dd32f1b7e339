package com.mivorio.dev677982.app691412;

import java.util.Locale;

public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour on.
	 */
	public static String format(int millis) {
		// Negative input counts as 0 and partial seconds are dropped. 65000 gives 1:05, and
		// 3725000 gives 1:02:05.
		final int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
