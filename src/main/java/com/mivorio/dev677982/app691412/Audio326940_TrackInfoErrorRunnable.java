/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * outer object's info fields unchanged.
 */
package com.mivorio.dev677982.app691412;

import android.widget.Toast;

final class Audio326940_TrackInfoErrorRunnable implements Runnable {
	
	final Audio326940 outer;

	Audio326940_TrackInfoErrorRunnable(final Audio326940 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
