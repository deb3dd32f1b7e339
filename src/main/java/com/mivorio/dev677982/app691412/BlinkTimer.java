package com.mivorio.dev677982.app691412;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread from start until stop.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// The task runs first and then re-posts itself, so it repeats every interval until
				// stop removes the pending post.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		if (!running) {
			running = true;
			// The first run comes one interval after start, not at once; a second start while
			// running is ignored.
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
