/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev677982.app691412;

import android.widget.Toast;

final class Audio326931_TrackInfoErrorRunnable implements Runnable {
	final Audio326931 owner;
	
	Audio326931_TrackInfoErrorRunnable(final Audio326931 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
