package com.mivorio.dev677982.app691412;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for every PendingIntent in the process.
 */
public final class IdGenerator {
	/**
	 * Starts at 1 and counts up by one for each call.
	 */
	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int next() {
		return next.getAndIncrement();
	}
}
