/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev677982.app691412;

import android.widget.Toast;

final class AudioInfoFailedRunnable implements Runnable {
	final Audio530826 audio;

	AudioInfoFailedRunnable(Audio530826 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
