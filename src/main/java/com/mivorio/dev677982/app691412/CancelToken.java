package com.mivorio.dev677982.app691412;

/**
 * Lets one thread ask a cache load or save running on another to stop.
 */
public class CancelToken {
	/**
	 * Volatile, so a cancel from one thread is seen by the thread doing the work without locking.
	 */
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
